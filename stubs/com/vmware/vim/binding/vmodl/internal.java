/*
 * Stand-in for the maker's vmomi binding library: the 'internal' marker of the binding classes.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type, method or property that is not part of the public API.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface internal {
}
