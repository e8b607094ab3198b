/*
 * Immutable value object carrying only a module name, set once at construction.
 */
package com.obnoren.e.cache;

/**
 * 模块信息：在 ModuleRegistry 中以模块名称登记
 */
public class ModuleInfo {

    private final String name;

    public ModuleInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
