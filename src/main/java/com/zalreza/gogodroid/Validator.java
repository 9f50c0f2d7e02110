/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalreza.gogodroid;

public class Validator
{
}
