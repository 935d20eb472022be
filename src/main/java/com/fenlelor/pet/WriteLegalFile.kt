/*
 * Replaces a local legal file's entire content with the given text.
 */
package com.fenlelor.pet

import java.io.File

internal fun writeLegalFile(localFile: File, fixed: String) { localFile.writeText(fixed) }
