/*
 * Two static URL arrays, each null until some code assigns it.
 */
package com.solterix.waterfall.newa.bitmapfun.provider;

/**
 * Contains image URLs.
 */
public class Images {

    public static String[] imageUrls;


    public static String[] imageThumbUrls;

}
