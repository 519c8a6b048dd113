/*
 * Stand-in for the Cognos SDK, which no registry serves: a parameter value: what is used and what is displayed.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class SimpleParmValueItem extends ParmValueItem {
    private String use;
    private String display;

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
