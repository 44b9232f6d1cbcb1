/*
 * Decoded characteristic data that renders itself as an HTML display string.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

public abstract class CharacteristicValues {
    public abstract String getPresentation();
}
