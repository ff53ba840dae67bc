/*
 * Marker for the result objects that controllers hand to a request's success callback.
 */
package com.welvetix.pos.type

interface Response
