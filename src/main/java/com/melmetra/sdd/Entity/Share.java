/*
 * Plain holder for two integer contribution values, a base amount and an added amount, with no
 * logic linking them.
 */
package com.melmetra.sdd.Entity;

public class Share {
    int addContribute;
    int contribute;

    public int getAddContribute() {
        return addContribute;
    }

    public void setAddContribute(int addContribute) {
        this.addContribute = addContribute;
    }

    public int getContribute() {
        return contribute;
    }

    public void setContribute(int contribute) {
        this.contribute = contribute;
    }
}
