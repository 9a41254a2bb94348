/*
 * Stand-in for the maker's vmomi binding library: the 'optional' marker of the binding classes.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a value that may be left unset.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface optional {
}
