@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.security.keystore.KeyGenParameterSpec
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId

import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

// Platform API calls kept out of line so they are only resolved on devices that have them.
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    /**
     * Each call here needs a newer platform level than some devices have, so callers must check
     * the device version before calling into this object.
     */
    @JvmStatic
    fun m(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun m(s: String, i: Int): KeyGenParameterSpec.Builder {
        // s is the keystore alias and i the purposes bitmask.
        return KeyGenParameterSpec.Builder(s, i)
    }

    @JvmStatic
    fun m(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        // Null while the view is not attached to a window.
        return layout.rootWindowInsets
    }

    @JvmStatic
    fun m(layout: TextInputLayout): AutofillId? {
        return layout.autofillId
    }

    @JvmStatic
    fun m_2() {}

    @JvmStatic
    fun m(view: NavigationBarItemView, z: Boolean) {
        view.defaultFocusHighlightEnabled = z
    }

    @JvmStatic
    fun m(bar: SearchBar, f: Float, f1: Float, f2: Float, f3: Float) {
        // Order is left, top, right, bottom.
        bar.setHandwritingBoundsOffsets(f, f1, f2, f3)
    }

    @JvmStatic
    fun m(bar: SearchBar, runnable: Runnable?) {
        bar.setHandwritingDelegatorCallback(runnable)
    }

    @JvmStatic
    fun m(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillStructure(structure, i)
    }

    /**
     * Same parameters as the overload above, so it needs its own name.
     */
    @JvmStatic
    fun `m$1`(layout: TextInputLayout, structure: ViewStructure, i: Int) {
        layout.onProvideAutofillVirtualStructure(structure, i)
    }
}
