package net.lannetra.coolcatcanvas.internal.client.gui.style;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

import org.jetbrains.annotations.Nullable;

/** An {@link class_342} that paints {@link ConfigStyle#colors() the style} — border, focus
 * accent and fill — and an optional dim placeholder hint (shown while the box is empty and
 * unfocused). */
public class StyledEditBox extends class_342 {

    private @Nullable class_2561 placeholder;
    private boolean invalid;
    /** Set while the superclass renders, so {@code method_1851} reports no frame and vanilla
     * skips drawing its own. */
    private boolean drawingOwnFrame;

    public StyledEditBox(class_327 font, int width, int height, class_2561 narration) {
        super(font, width, height, narration);
    }

    public void setPlaceholder(@Nullable class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** Marks the value as invalid — the border and text use the
     * {@link ConfigStyle.Colors#error() error color}. */
    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /** Declines vanilla's own frame while this box draws its own. */
    @Override
    public boolean method_1851() {
        return !drawingOwnFrame && super.method_1851();
    }

    /** While bordered, the text clip is inset past the frame so a long value stays inside
     * the border. */
    public int method_1859() {
        return super.method_1851() ? field_22758 - 8 : field_22758;
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (!method_1885()) {
            return;
        }
        if (super.method_1851()) {
            int border = invalid ? ConfigStyle.colors().error()
                    : method_25370() ? ConfigStyle.accent()
                    : field_22763 && method_49606()
                            ? ConfigStyle.mix(ConfigStyle.colors().fieldBorder(), ConfigStyle.accent(), 0.4f)
                            : ConfigStyle.colors().fieldBorder();
            ConfigStyle.rect(graphics, method_46426(), method_46427(), method_25368(), method_25364(),
                    field_22763 ? ConfigStyle.colors().field() : ConfigStyle.colors().buttonDisabled());
            ConfigStyle.outline(graphics, method_46426(), method_46427(), method_25368(), method_25364(), border);
        }
        method_1868(invalid ? ConfigStyle.colors().error() : ConfigStyle.colors().text());
        method_1860(ConfigStyle.colors().textMuted());

        // suppress vanilla's frame: the frame, if any, was painted above
        drawingOwnFrame = true;
        try {
            super.method_48579(graphics, mouseX, mouseY, partialTick);
        } finally {
            drawingOwnFrame = false;
        }

        if (placeholder != null && method_1882().isEmpty() && !method_25370()) {
            class_327 font = class_310.method_1551().field_1772;
            // vertically centred and clipped to the text inset so it stays inside the border
            ConfigStyle.text(graphics, font, placeholder,
                    method_46426() + 4, method_46427() + (method_25364() - 8) / 2,
                    method_25368() - 8, ConfigStyle.colors().textMuted());
        }
    }

}
