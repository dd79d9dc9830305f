/*
 * Groups SDK string constants; the nested Permissions class holds one permission name.
 */
package com.mellador.mxds;

/**
 * SDK常量
 *
 * @package: com.mellador.mxds
 */
public final class SdkConstants
{

    /**
     * 权限常量
     */
    public static final class Permissions
    {
        public static final String BROADCAST_PERMISSION = "com.mellador.mxds.permission.KW_SDK_BROADCAST";
    }

}
