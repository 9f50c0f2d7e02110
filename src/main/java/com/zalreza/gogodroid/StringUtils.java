/*
 * Static text helpers for display strings: a vowel test that drives the English indefinite
 * article, a possessive suffix, a blank check, and two if-else chains that turn a cuisine id
 * string or a category name into an Android string resource id. No state is shared, so each method
 * depends only on its arguments. The article and possessive helpers return an empty string for any
 * language other than "en".
 */
package com.zalreza.gogodroid;

public class StringUtils {

    /**
     * Works on the first letter, not the sound. "Apple" is true after lowercasing, "hour" is
     * false, an empty string is false, and a null argument throws NullPointerException at
     * toLowerCase.
     */
    public static boolean beginsWithVowel(String Input) {
        Input = Input.toLowerCase();

        if ((Input.startsWith("a")) ||
                (Input.startsWith("e")) ||
                (Input.startsWith("i")) ||
                (Input.startsWith("o")) ||
                (Input.startsWith("u"))) {
            return true;
        }

        return false;

    }

    /**
     * Three cases count as blank: a null reference, the literal text "null", and text that is
     * empty or only whitespace once trimmed, such as "   ". "NULL" in capitals is not blank
     * because equals is case-sensitive.
     */
    public static boolean isNullOrBlank(String name) {
        if (name == null)
            return true;
        if (name.equals("null"))
            return true;
        if (name.trim().equals(""))
            return true;
        return false;
    }

    /**
     * Returns "a" or "an" for English only, chosen by beginsWithVowel on name: "egg" gives "an"
     * and "hotel" gives "a". Any other lang returns "", and lang must be non-null because equals
     * is called on it.
     */
    public static String indefiniteArticle(String name, String lang) {
        String article = "";
        if (lang.equals("en")) {
            article = "a";
            if (beginsWithVowel(name))
                article = "an";
        }
        return article;
    }

    /**
     * Chooses the English possessive suffix from the last character of name: "Anna" gives "'s" and
     * "James" gives "'". Only a lowercase s is tested, so "JONES" gets "'s". A lang other than
     * "en" yields "".
     */
    public static String possessive(String name, String lang) {
        String possessive = "";
        if (lang.equals("en")) {
            possessive= "'s";
            if (name.endsWith("s"))
                possessive = "'";
        }
        return possessive;

    }

    /**
     * Maps a cuisine id by exact string match down an if-else chain, and the first match wins. The
     * chain ends in a final else, so the value set at declaration is always overwritten: a null id
     * gives all_cuisine, and any unlisted id, such as "", gives restaurant. The ids ending 116 and
     * 016 both map to the desserts and ice cream string.
     */
    public static int cuisineResource(String id) {
        int res = R.string.cuisine_desserts_icecream;
        if (id == null) res = R.string.all_cuisine;
        else if (id.equals("10000000000000")) res = R.string.cuisine_american;
        else if (id.equals("10000000000115")) res = R.string.cuisine_bakery;
        else if (id.equals("10000000000015")) res = R.string.cuisine_bbq;
        else if (id.equals("10000000000082")) res = R.string.cuisine_brazilian;
        else if (id.equals("10000000000048")) res = R.string.cuisine_breakfast;
        else if (id.equals("10000000000019")) res = R.string.cuisine_burgers;
        else if (id.equals("10000000000018")) res = R.string.cuisine_cajun;
        else if (id.equals("10000000000054")) res = R.string.cuisine_california;
        else if (id.equals("10000000000038")) res = R.string.cuisine_caribbean;
        else if (id.equals("10000000000002")) res = R.string.cuisine_chinese;
        else if (id.equals("10000000000117")) res = R.string.cuisine_coffee_tea;
        else if (id.equals("10000000000118")) res = R.string.cuisine_deli;
        else if (id.equals("10000000000116")) res = R.string.cuisine_desserts_icecream;
        else if (id.equals("10000000000121")) res = R.string.cuisine_diners;
        else if (id.equals("10000000000012")) res = R.string.cuisine_french;
        else if (id.equals("10000000000055")) res = R.string.cuisine_german;
        else if (id.equals("10000000000023")) res = R.string.cuisine_greek;
        else if (id.equals("10000000000016")) res = R.string.cuisine_desserts_icecream;
        else if (id.equals("10000000000027")) res = R.string.cuisine_indian;
        else if (id.equals("10000000000046")) res = R.string.cuisine_irish;
        else if (id.equals("10000000000020")) res = R.string.cuisine_italian;
        else if (id.equals("10000000000026")) res = R.string.cuisine_japanese;
        else if (id.equals("10000000000056")) res = R.string.cuisine_korean;
        else if (id.equals("10000000000030")) res = R.string.cuisine_mediterranean;
        else if (id.equals("10000000000024")) res = R.string.cuisine_mexican;
        else if (id.equals("10000000000006")) res = R.string.cuisine_middle_eastern_african;
        else if (id.equals("10000000000021")) res = R.string.cuisine_pizza;
        else if (id.equals("10000000000125")) res = R.string.cuisine_pubs;
        else if (id.equals("10000000000010")) res = R.string.cuisine_seafood;
        else if (id.equals("10000000000004")) res = R.string.cuisine_se_asian;
        else if (id.equals("10000000000013")) res = R.string.cuisine_southern_soul;
        else if (id.equals("10000000000049")) res = R.string.cuisine_sw;
        else if (id.equals("10000000000060")) res = R.string.cuisine_spanish;
        else if (id.equals("10000000000031")) res = R.string.cuisine_speciality;
        else if (id.equals("10000000000113")) res = R.string.cuisine_steak;
        else if (id.equals("10000000000032")) res = R.string.cuisine_sushi;
        else if (id.equals("10000000000029")) res = R.string.cuisine_tapas;
        else if (id.equals("10000000000050")) res = R.string.cuisine_texmex;
        else if (id.equals("10000000000003")) res = R.string.cuisine_thai;
        else if (id.equals("10000000000035")) res = R.string.cuisine_veggie;
        else if (id.equals("10000000000033")) res = R.string.cuisine_vietnamese;
        else res = R.string.restaurant;
        return res;
    }

    /**
     * Maps a category name to a heading string by exact, case-sensitive match. Lowercase "hotel"
     * falls through to the destinations default, as does any unlisted name, and a null catname
     * throws NullPointerException.
     */
    public static int categoryResource(String catname) {
        int txt = R.string.destinations;

        if (catname.equals("Attraction")) {
            txt = R.string.explore_things;
        }
        else if (catname.equals("Hotel")) {
            txt = R.string.explore_hotels;
        }
        else if (catname.equals("Restaurant")) {
            txt = R.string.explore_restaurants;
        }
        else if (catname.equals("City")) {
            txt = R.string.cities;
        }
        else if (catname.equals("Country")) {
            txt = R.string.countries;
        }
        else if (catname.equals("Vacation Rental")) {
            txt = R.string.vacation_rentals;
        }
        else if (catname.equals("Neighborhood")) {
            txt = R.string.neighborhoods;
        }

        return txt;
    }

}
