/*
 * Lists the permissions the SDK reports on, each pairing an Android permission name with a
 * readable description. As EventApiTest checks, onGrand stores the name under permission and the
 * description under permission_description.
 */
package com.quatatec.plus.statistic.utils;

/**
 * SDK 检查的权限
 */
public enum XNPermissionType {
    PHONE_STATE("android.permission.READ_PHONE_STATE", "读取手机状态"),
    STORAGE("android.permission.WRITE_EXTERNAL_STORAGE", "读写存储");

    private final String permissionsType;
    private final String permissionsDescription;

    XNPermissionType(String permissionsType, String permissionsDescription) {
        this.permissionsType = permissionsType;
        this.permissionsDescription = permissionsDescription;
    }

    public String getPermissionsType() {
        return permissionsType;
    }

    public String getPermissionsDescription() {
        return permissionsDescription;
    }
}
