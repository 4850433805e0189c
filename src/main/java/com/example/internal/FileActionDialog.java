/*
 * Text-content callback for dialogs about a DriveFile, where the kind given at construction picks
 * one of three texts. Kind 0 renders a delete confirmation, kind 1 a remove-from-local-storage
 * confirmation, and any other value an edit-notes title. Every branch takes a ComposeScope and an
 * int flags argument, may skip rendering, and returns the shared unit value.
 */
package com.example.internal;

public final class FileActionDialog implements BiCallback {
    public final int kind;
    public final DriveFile file;
    /**
     * The constructor takes the file first and the kind second.
     */
    public FileActionDialog(DriveFile file, int i) {
        super();
        this.kind = i;
        this.file = file;
    }
    @Override
    public final Object invoke(final Object n, final Object o) {
        switch (this.kind) {
            case 0: {
                final ComposeScope composer = (ComposeScope)n;
                final int flags = (int)o;
                // Rendering is skipped only when the low two bits of flags equal 2 and the
                // composer reports skipping. For example, flags 6 gives 6 & 3 = 2 and may skip,
                // while flags 3 or 1 always render.
                if ((flags & 0x3) == 0x2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                }
                else {
                    // The file name is placed inside fixed text; besides the composer, only the
                    // final mask argument 131070 is set, and the rest stay zero or null.
                    TextElement.render(Strings.concat("Are you sure you want to delete '", this.file.name, "' from Work Drive?"), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return UnitValue.INSTANCE;
            }
            case 1: {
                final ComposeScope composer2 = (ComposeScope)n;
                final int flags2 = (int)o;
                if ((flags2 & 0x3) == 0x2 && composer2.isSkipping()) {
                    composer2.skipToGroupEnd();
                }
                else {
                    TextElement.render(Strings.concat("Are you sure you want to remove \"", this.file.name, "\"? This will delete the file from local storage."), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                }
                return UnitValue.INSTANCE;
            }
            default: {
                final ComposeScope composer3 = (ComposeScope)n;
                final int flags3 = (int)o;
                if ((flags3 & 0x3) == 0x2 && composer3.isSkipping()) {
                    composer3.skipToGroupEnd();
                }
                else {
                    // Unlike the two confirmations, this title sets a 14 sp size and emphasis
                    // weight and passes different mask values, 199680 and 131030.
                    TextElement.render(Strings.concat("✏️ Edit File Notes (", this.file.name, ")"), null, 0L, TextUnits.sp(14), TextWeight.EMPHASIS, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 199680, 0, 131030);
                }
                return UnitValue.INSTANCE;
            }
        }
    }
}
