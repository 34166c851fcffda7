/*
 * Extends Glide's AppGlideModule without overriding anything.
 */
package com.galrelix.helper

import com.bumptech.glide.module.AppGlideModule

class Images : AppGlideModule()
