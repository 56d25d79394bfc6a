/*
 * Three SMS kinds, each tied to a fixed string code.
 */
package com.melmetra.sdd.enums;

public enum SmsType {
    REGISTER("0"),
    FIND_PWD("1"),
    MODIFY_PHONE("2");
    private String mType;
    SmsType(String type) {
        this.mType = type;
    }
    /**
     * Returns the code set in the constructor, e.g. "1" for FIND_PWD.
     */
    public String getType(){
        return mType;
    }


}
