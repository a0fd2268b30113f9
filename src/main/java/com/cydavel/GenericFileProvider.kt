/*
 * Subclasses FileProvider without overrides, adding only a distinct class name.
 */
package com.cydavel

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
