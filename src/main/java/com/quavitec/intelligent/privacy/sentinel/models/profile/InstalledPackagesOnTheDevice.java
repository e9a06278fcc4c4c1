/*
 * Holds one device's identity and environment together with its installed packages and two lists
 * of access records. It is a plain mutable holder: callers fill it field by field through the
 * setters or the public fields. Getters exist only for the model, address and uuid.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessActivityModel;
import com.quavitec.intelligent.privacy.sentinel.models.containers.NewAccessModel;

import java.util.List;

public class InstalledPackagesOnTheDevice {
    public String uuid;
    public String userId;
    public String deviceModel;
    public String deviceManufacturer;
    public String osVersion;
    public String ip;
    /**
     * The list setters keep the reference they are given rather than a copy, so later changes to
     * the caller's list show up here.
     */
    public List<InstalledPackage> installedPackages;
    /**
     * Access records of two different model types are kept in separate lists; each is set
     * independently and may be null until its setter runs.
     */
    public List<AccessActivityModel> mAccessActivityModelArray;
    public List<NewAccessModel> mAccessModelArray;

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getIp() {
        return ip;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setInstalledPackages(List<InstalledPackage> installedPackages) {
        this.installedPackages = installedPackages;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The setter names keep the field's "m" prefix as it stands.
     */
    public void setmAccessActivityModelArray(List<AccessActivityModel> mAccessActivityModelArray) {
        this.mAccessActivityModelArray = mAccessActivityModelArray;
    }

    public void setmAccessModelArray(List<NewAccessModel> mAccessModelArray) {
        this.mAccessModelArray = mAccessModelArray;
    }
}
