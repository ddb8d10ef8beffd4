package com.lanretro.apk;

/**
 * Declares no fields or methods.
 */
final class EmptyPlaceholder
{
}
