package com.lanretro.starmobile.androidwrapper;

final class EmptyHolder {
    EmptyHolder() {
    }
}
