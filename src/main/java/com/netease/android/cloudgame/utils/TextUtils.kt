/*
 * Small helpers for app strings, number parsing and showing dialog fragments.
 */
package com.netease.android.cloudgame.utils

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.netease.android.cloudgame.application.CGApp

/**
 * The arguments fill the resource's format placeholders.
 */
fun formatRes(id: Int, vararg args: Any?): String = CGApp.getAppResources().getString(id, *args)

/** The configured text when there is one, else the fallback. */
fun formatText(text: String?, fallback: String): String? = if (text.isNullOrEmpty()) fallback else text

/**
 * Surrounding whitespace is ignored, and null, non-numeric or out-of-range text gives 0. Example:
 * " 42 " gives 42.
 */
fun parseLong(text: String?): Long = text?.trim()?.toLongOrNull() ?: 0

/**
 * show commits the given transaction itself.
 */
fun DialogFragment.showDialog(transaction: FragmentTransaction, tag: String) {
    show(transaction, tag)
}

fun DialogFragment.showFragment(manager: FragmentManager, tag: String) = show(manager, tag)
