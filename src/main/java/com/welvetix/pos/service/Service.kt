/*
 * Marker type of everything the service locator registers and hands out; the locator keys
 * creators and instances by the service's class.
 */
package com.welvetix.pos.service

interface Service
