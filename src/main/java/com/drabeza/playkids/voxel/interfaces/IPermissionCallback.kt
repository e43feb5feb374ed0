package com.drabeza.playkids.voxel.interfaces

interface IPermissionCallback {
    fun onPermission(granted: Boolean)
}
