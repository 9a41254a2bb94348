/*
 * Stand-in for the maker's vmomi binding library: the 'readonly' marker of the binding classes.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that only reads a property.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface readonly {
}
