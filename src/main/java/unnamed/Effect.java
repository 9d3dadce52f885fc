/*
 * Holds one effect decoded from a DataReader record. readFrom reads a fixed header of id, kind,
 * duration and type, then reads further fields only for the kind and type codes that carry them.
 * The reader must therefore supply exactly those fields, in this order.
 */
package unnamed;

import java.io.IOException;

public final class Effect {

    public short effectId = -1;
    public short effectKind = -1;
    public Point position;
    public short value = -1;
    public byte effectType = -1;
    public short extraX = -1;
    public byte extraZ = -1;
    public boolean invert;
    public short extraY = -1;
    public short amount;
    public short[] params;
    public byte extraByte = -1;
    public boolean active = false;
    public int duration = -1;

    /**
     * Fields the record does not carry are not reset here, so they keep their initial -1 or
     * whatever an earlier read on this object left.
     */
    public final void readFrom(DataReader reader) throws IOException {
        this.position = new Point();
        this.effectId = reader.readShort();
        this.effectKind = reader.readByte();
        this.duration = reader.readInt();
        this.effectType = reader.readByte();
        if (this.effectKind == 1) {
            this.extraX = reader.readShort();
            this.extraZ = reader.readByte();
            this.extraY = reader.readShort();
        }

        if (this.effectType == 1 || this.effectType == 3 || this.effectType == 5 || this.effectType == 11) {
            this.position.read(reader);
        } else {
            // Types without a stored position get -1, -1 as a marker.
            this.position.x = -1;
            this.position.y = -1;
        }

        if (this.effectType == 2 || this.effectType == 6) {
            this.invert = reader.readBoolean();
        }

        if (this.effectType == 3 || this.effectType == 5 || this.effectType == 2 || this.effectType == 6 || this.effectType == 11 || this.effectType == 9 || this.effectType == 10) {
            this.params = reader.readShortArray();
        }

        if (this.effectType == 4 || this.effectType == 11) {
            this.amount = reader.readShort();
        }

        if (this.effectType == 7 || this.effectType == 8 || this.effectType == 9 || this.effectType == 10) {
            this.value = reader.readShort();
        }

        if (this.effectType == 9 || this.effectType == 10) {
            this.extraByte = reader.readByte();
        }

    }
}
