/*
 * Exposes four font weights (regular, medium, bold and light) as Typeface values.
 */
package com.cytero.system.typeface

import android.graphics.Typeface

interface TypefaceProvider {
    val regular: Typeface

    val medium: Typeface

    val bold: Typeface

    val light: Typeface
}
