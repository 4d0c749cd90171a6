package com.rentevik.ygj;

public final class PermissionUtils$$ExternalSyntheticApiModelOutline0 {
}
