/*
 * Holds two strings as one serializable value through public fields.
 */
package jp.norvemex.mb.util;

import java.io.Serializable;

/**
 * 機能概要<br>
 * 2つのStringのペア
 *
 */
public class StringPair implements Serializable{
    public String      first;
    
    public String      second;
}
