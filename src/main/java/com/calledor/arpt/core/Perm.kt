package com.calledor.arpt.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/** 是否已授予某运行时权限（低 API 回退 checkPermission）。 */
fun Context.permGranted(perm: String): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    else checkPermission(perm, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
