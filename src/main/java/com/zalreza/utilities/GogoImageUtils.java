package com.zalreza.utilities;

/**
 * The photo filters (com.zalreza.image.GogoImageUtils) under the utilities name.
 */
public class GogoImageUtils extends com.zalreza.image.GogoImageUtils {
}
