/*
 * Opens the cutscene editor through its chat command and records two keyframes from the player's
 * position and view. It then saves them under a name and checks that the saved JSON and the loaded
 * cutscene match the editor's. The player's position and yaw are taken first and put back in
 * finally, together with exiting the editor, so a failing assertion still leaves the shared player
 * as it was.
 */
package net.lannetra.coolcatcanvas.internal.client.cutscene.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;

import net.lannetra.coolcatcanvas.api.cutscene.Cutscene;
import net.lannetra.coolcatcanvas.internal.client.cutscene.CutsceneFiles;
import net.lannetra.example.ExampleHost;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CutsceneEditorTest {

    @Test
    void anEditedCutsceneSavedAndLoadedKeepsItsKeyframes() throws IOException {
        ExampleHost host = ExampleHost.start(null);
        host.chat("/coolcatcanvas cutscene editor");
        // One tick lets the command open its screen.
        host.tick(1);
        assertInstanceOf(CutsceneEditorScreen.class, host.minecraft.screen);
        Vec3 position = host.player.position();
        float yaw = host.player.getYRot();
        try {
            edit(host);
        } finally {
            // As the screen's Exit button: the editor and its preview end.
            CutsceneEditor.exit();
            host.minecraft.setScreen(null);
            host.player.setPos(position);
            host.player.setYRot(yaw);
        }
    }

    private static void edit(ExampleHost host) throws IOException {
        CutsceneEditor.startNew();
        // Keyframes are taken from the player's view, so the player is moved and turned between
        // the two adds.
        host.player.setPos(0, 70, 0);
        CutsceneEditor.addKeyFromView();
        host.player.setPos(12, 75, -4);
        host.player.setYRot(45);
        CutsceneEditor.addKeyFromView();
        CutsceneEditor.name = "test_flight";
        CutsceneEditor.save();

        // Decodes the file written under the folder with the name set above, using the same codec
        // as cutscenes.
        Cutscene saved = Cutscene.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                Files.readString(CutsceneFiles.folder().resolve("test_flight.json")))).getOrThrow(IllegalStateException::new);
        assertEquals(CutsceneEditor.build().keyframes(), saved.keyframes());
        assertEquals(2, saved.keyframes().size());
        // The second key was added at yaw 45, so the saved yaw must be exactly 45.
        assertEquals(45f, saved.keyframes().get(1).yaw());
        // Loading by name must give the same keyframes as the file.
        assertEquals(saved.keyframes(), CutsceneFiles.get("test_flight").keyframes());
    }
}
