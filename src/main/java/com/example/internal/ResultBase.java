/*
 * Empty abstract base type with no fields or methods.
 */
package com.example.internal;

public abstract class ResultBase {
}
