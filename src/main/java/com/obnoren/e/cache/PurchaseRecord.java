/*
 * Immutable pair of names set once in the constructor; the getters return them as stored, null
 * included.
 */
package com.obnoren.e.cache;

/**
 * 服务记录：服务名称及其所属的模块名称
 */
public class PurchaseRecord {

    private final String moduleName;
    private final String serviceName;

    public PurchaseRecord(String moduleName, String serviceName) {
        this.moduleName = moduleName;
        this.serviceName = serviceName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
