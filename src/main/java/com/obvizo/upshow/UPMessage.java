/*
 * Holds one message-board entry: its id, text and picture address.
 */
package com.obvizo.upshow;

public class UPMessage {

    public int id;
    public String message;
    public String image_url;
}
