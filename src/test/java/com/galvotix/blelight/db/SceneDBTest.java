/*
 * Round-trips a custom scene through SceneDB and through a Parcel. newScene colours only slots 0
 * and 3, so the checks prove that gaps in the SparseArray survive storage, parcelling and an
 * update. A further case shows that a scene saved with no colours loads back as an empty array.
 */
package com.galvotix.blelight.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.util.SparseArray;

import com.galvotix.blelight.entity.SceneEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneDBTest {
    private SceneDB sceneDB;

    @Before
    public void setUp() {
        sceneDB = new SceneDB(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        sceneDB.close();
    }

    /** A scene as CustomSceneActivity saves it: slots 0 and 3 coloured. */
    private SceneEntity newScene() {
        SceneEntity scene = new SceneEntity();
        SparseArray<Object> colors = new SparseArray<>();
        colors.put(0, 0xFFFF0000);
        colors.put(3, 0xFF0080FF);
        scene.setName("Party");
        scene.setColorArray(colors);
        scene.setStyle(2);
        scene.setSpeedProgress(42);
        return scene;
    }

    /**
     * Slot 1 being null shows the colours are kept at their keys rather than packed into slots 0
     * and 1.
     */
    private static void assertColors(SparseArray<Object> colors) {
        assertEquals(2, colors.size());
        assertEquals(0xFFFF0000, colors.get(0));
        assertEquals(0xFF0080FF, colors.get(3));
        assertNull(colors.get(1));
    }

    @Test
    public void customSceneColoursRoundTrip() {
        SceneEntity scene = newScene();
        // A new entity carries id -1 until insert returns the stored id, which is then written
        // back onto it.
        assertEquals(-1, scene.get_id());
        scene.set_id(sceneDB.insert(scene));

        SceneEntity stored = sceneDB.selectScene(scene.get_id());
        assertEquals("Party", stored.getName());
        // newScene never sets scene_id, so 15 is the value the stored custom scene comes back
        // with.
        assertEquals(15, stored.getScene_id());
        assertEquals(2, stored.getStyle());
        assertEquals(42, stored.getSpeedProgress());
        assertColors(stored.getColorArray());

        List<SceneEntity> custom = sceneDB.selectCustomScene();
        assertEquals(1, custom.size());
        assertColors(custom.get(0).getColorArray());
        // The 14 fixed scenes are listed apart from the one custom scene just added.
        assertEquals(14, sceneDB.selectFixedScene().size());
    }

    @Test
    public void editedSceneComesBackFromTheEditScreenAsTheSameScene() {
        SceneEntity scene = newScene();
        scene.set_id(sceneDB.insert(scene));
        SceneEntity stored = sceneDB.selectScene(scene.get_id());

        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SceneEntity copy = SceneEntity.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // equals and hashCode must agree on the parcelled copy, while a blank entity must differ
        // from it.
        assertEquals(stored, copy);
        assertEquals(stored.hashCode(), copy.hashCode());
        assertNotEquals(new SceneEntity(), copy);
        assertEquals("Party", copy.getName());
        assertEquals(15, copy.getScene_id());
        assertEquals(2, copy.getStyle());
        assertEquals(42, copy.getSpeedProgress());
        assertColors(copy.getColorArray());

        copy.setName("Quiet");
        // Edits the copy's array in place. Updating with the copy and reloading by the original id
        // shows the new name and one colour left.
        copy.getColorArray().remove(3);
        sceneDB.update(copy);
        SceneEntity updated = sceneDB.selectScene(scene.get_id());
        assertEquals("Quiet", updated.getName());
        assertEquals(1, updated.getColorArray().size());
    }

    @Test
    public void aCustomSceneWithNoColoursLoads() {
        SceneEntity scene = newScene();
        scene.setColorArray(new SparseArray<>());
        scene.set_id(sceneDB.insert(scene));
        // Both loading paths must give a zero-size array for a scene saved with no colours.
        assertEquals(0, sceneDB.selectCustomScene().get(0).getColorArray().size());
        assertEquals(0, sceneDB.selectScene(scene.get_id()).getColorArray().size());
    }
}
