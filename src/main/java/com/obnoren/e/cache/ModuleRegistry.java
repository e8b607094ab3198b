/*
 * Keeps two in-memory maps keyed by name, modules by their own name and purchase records by
 * service name, so registering the same name again replaces the earlier entry. Lookups are plain
 * map reads, and listing a module's services scans every record for a matching module name.
 */
package com.obnoren.e.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块注册表
 * - 注册并保存所有模块
 * - 注册并保存所有服务
 */

public class ModuleRegistry {

    // 模块名称与模块信息键值对
    Map<String, ModuleInfo> modules = new HashMap<>();
    // 服务名称与服务记录键值对
    Map<String, PurchaseRecord> services = new HashMap<>();

    ModuleRegistry() {
    }

    /**
     * 通过服务的名称，来获取服务记录
     */
    public PurchaseRecord findService(String requireName) {
        // Returns null when no service of that name has been registered.
        PurchaseRecord info = services.get(requireName);
        return info;
    }

    /**
     * 通过模块名称，获取该模块下的服务名称列表
     */
    List<String> listServiceNames(String moduleName){
        List<String> list = new ArrayList<>();
        for(PurchaseRecord info: services.values()){
            if( info.getModuleName().equals(moduleName) ){
                // 属于该模块，保存服务名称
                list.add(info.getServiceName());
            }
        }
        return list;
    }

    void registerModule(ModuleInfo info ){
        modules.put(info.getName(), info);
    }

    void registerService(PurchaseRecord record ){
        services.put(record.getServiceName(), record);
    }


}
