/*
 * Reads a local legal file's whole content as one string.
 */
package com.fenlelor.pet

import java.io.File

internal fun readLegalFile(localFile: File): String { return localFile.readText() }
