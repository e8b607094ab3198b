/*
 * Process-wide holder for the last successful personal data, which the side menu stores; both
 * queries return false until data is set.
 */
package com.cloud.reader.navi;

import com.obnoren.protocol.binary.NdPersonalData;

public class PersonalDataHolder {

    private NdPersonalData personalData;

    public void setPersonalData(NdPersonalData personalData) {
        this.personalData = personalData;
    }

    public NdPersonalData getPersonalData() {
        return personalData;
    }

    public boolean hasNewMessage() {
        return personalData != null && personalData.noReadCount > 0;
    }
    
    public boolean isAuthor() {
        return personalData != null && personalData.isAuthor;
    }

    /**
     * The nested class creates the single instance on first access through JVM class
     * initialization.
     */
    public static PersonalDataHolder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PersonalDataHolder() {

    }

    private static class InstanceHolder {
        private static PersonalDataHolder INSTANCE = new PersonalDataHolder();
    }
}
