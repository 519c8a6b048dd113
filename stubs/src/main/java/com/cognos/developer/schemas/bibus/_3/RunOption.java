/*
 * Stand-in for the Cognos SDK, which no registry serves: a named run option.
 * Only the members that the project's code and the stand-in server call.
 */
package com.cognos.developer.schemas.bibus._3;

public abstract class RunOption extends Option {
    private RunOptionEnum name;

    public RunOptionEnum getName() {
        return name;
    }

    public void setName(RunOptionEnum name) {
        this.name = name;
    }
}
