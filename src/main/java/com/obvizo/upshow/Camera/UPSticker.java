/*
 * Package-visible holder for one sticker's url string, with no behavior.
 */
package com.obvizo.upshow.Camera;

public class UPSticker {

    String url;

}
