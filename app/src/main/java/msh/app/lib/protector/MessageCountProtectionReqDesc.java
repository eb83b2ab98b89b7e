/*
 * Mutable bean form of the count-protection settings. The no-argument constructor keeps the field
 * defaults, and the all-argument constructor replaces them.
 */
package msh.app.lib.protector;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.req.desc.iface.IMessageCountProtectionReqDesc;
import msh.lib.base.IntervalUnitType;

/**
 * The autoreply's loop protection; by default one reply per sender a day.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageCountProtectionReqDesc implements IMessageCountProtectionReqDesc {
    private static final long serialVersionUID = 4127730466109458921L;
    private boolean active = true;
    private int maxValue = 1;
    private int intervalValue = 1;
    private IntervalUnitType per = IntervalUnitType.DAY;

    @Override
    public MessageCountProtectionReqDesc clone() throws CloneNotSupportedException {
        // A shallow copy is complete here, since the fields are primitives and an enum.
        return (MessageCountProtectionReqDesc) super.clone();
    }
}
