/*
 * Stand-in for the Cognos SDK, which no registry serves: the server configuration object.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public class Configuration extends BaseClass {
    private StringProp advancedSettings;

    public StringProp getAdvancedSettings() {
        return advancedSettings;
    }

    public void setAdvancedSettings(StringProp advancedSettings) {
        this.advancedSettings = advancedSettings;
    }
}
