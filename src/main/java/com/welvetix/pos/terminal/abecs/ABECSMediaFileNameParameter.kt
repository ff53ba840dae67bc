/*
 * Names the media file that MediaLoadInit, DisplayFile and MediaDeleteFile act on: a text field
 * whose length follows the name, sent in the field just before the media file info (field 31).
 */
package com.welvetix.pos.terminal.abecs

/**
 * ABECS Media File Name parameter.
 */
class ABECSMediaFileNameParameter : ABECSDynamicTextParameter(30U)
