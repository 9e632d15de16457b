/*
 * Adds nothing to FileProvider; all behavior comes from the support library class.
 */
package com.quavemex.ncssafety;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider 
{

}
