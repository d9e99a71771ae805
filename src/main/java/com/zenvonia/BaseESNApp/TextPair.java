/*
 * Serializable holder for two strings, which are read through getters only.
 */
package com.zenvonia.BaseESNApp;

import java.io.Serializable;

public class TextPair implements Serializable{

    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public String getSecond(){
        return second;
    }
}
