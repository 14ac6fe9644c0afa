/*
 * Checked exception for invalid codes and failed tree building or lookup.
 */
package com.quavetra.xf_app.zcode;

public class ZCodeException extends Exception{
    public ZCodeException(){
        super();
    }
    public ZCodeException(String msg){
        super(msg);
    }
}
