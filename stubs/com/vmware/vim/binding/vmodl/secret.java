/*
 * Stand-in for the maker's vmomi binding library: the 'secret' marker of the binding classes.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value that must not be shown or recorded.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface secret {
}
