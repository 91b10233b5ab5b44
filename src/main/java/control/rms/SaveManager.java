package control.rms;

import control.GameSettings;
import elements.Actor;
import elements.MapObject;
import elements.Skill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ui.game.Game;
import ui.game.GameScene;

/**
 * Save manager.
 * 
 */
public final class SaveManager {

    /**
     * Record store.
     */
    private static RecordStore store = null;
    /**
     * Slot 0, 1 and 2 each have their own record store name.
     */
    public static String firstRecordName = "rec001";
    public static String secondRecordName = "rec002";
    public static String thirdRecordName = "rec003";

    /**
     * Opens an existing record store.
     * 
     * <ol>
     * <li>Based on the slot value, get the record store name; if the record store is opened 
     * successfully, return true, if any exception happens, return false. An invalid slot
     * value opens nothing and returns true.
     * </ol>
     * 
     * @param slot the slot index number on the record store
     * @return false if opening the record store failed, otherwise true
     */
    public static boolean openStore(int slot) {
    	// Every save or load closes the shared store in finally, so a store must be opened or
    	// created before each call.
    	try {
    		String recordName;
    		if (slot == 0) {
    			recordName = firstRecordName;
    		} else if (slot == 1) {
    			recordName = secondRecordName;
    		} else if (slot == 2) {
    			recordName = thirdRecordName;
    		} else {
    			// A slot outside 0 to 2 opens nothing, returns true and leaves store unchanged.
    			return true;
    		}
    		// With createIfNecessary set to false, a missing store throws, which gives false.
    		store = RecordStore.openRecordStore(recordName, false);
    		return true;
    	} catch (Exception e) {
    		return false;
    	}
    }

    /**
     * Opens a record store, creating it if necessary.
     * 
     * <ol>
     * <li>Based on the slot value, get the record store name, if the slot value is 0,
     * then create a record store with the first record name, else if the slot
     * value is 1, then create a record store with the second record name, else
     * if the slot value is 2, then create a record store with the third record
     * name.
     * </ol>
     * 
     * @param slot the record store name index
     */
    public static void createStore(int slot) {
        // Failures are swallowed and store keeps its previous value. A slot outside 0 to 2 does
        // nothing.
        try {
        	if (slot == 0) {
        		store = RecordStore.openRecordStore(firstRecordName, true);
            }
        	else if (slot == 1) {
        		store = RecordStore.openRecordStore(secondRecordName, true);
            }
          	else if (slot == 2) {
          		store = RecordStore.openRecordStore(thirdRecordName, true);
            }
		} catch (Exception e) {
		}
    }

    /**
     * Saves the selected game data.
     * <ol>
     * <li>If the record store is opened, then continue step 2, else return false.</li>
     * <li>Based on the slot value, save the corresponding integer data on the record store.</li>
     * <li>If the data exist already, update the data, else create a new record.</li>
     * <li>Close the record store.</li>
     * </ol>
     * @param slot the record store name index
     * @param gameContext the game scene
     * @return false if nothing was saved, otherwise true
     */
    public final boolean saveGame(int slot, GameScene gameContext) {
        int index;
        if (store == null) {
        	return false;
        }

        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);

            // Layout: 7 slot values, 8 player fields, 2 ints per inventory entry, 1 per mission,
            // then level, spawn, savedState, and 2 per map object. For example, 10 inventory
            // entries, 5 missions, 4 saved states and 3 objects give 52 ints, which is 208 bytes.
            for (index = 0; index < 7; index++) {
            	dos.writeInt(GameSettings.slotValues[slot][index]);
            }

            dos.writeInt(Game.hero.level);
            dos.writeInt(Game.hero.weaponId);
            dos.writeInt(Game.hero.armorId);
            dos.writeInt(Game.hero.hp);
            dos.writeInt(Game.hero.mp);
            dos.writeInt(Game.hero.exp);
            dos.writeInt(Game.hero.money);
            dos.writeInt(Game.hero.accessoryId);
            
            for (index = 0; index < Game.hero.items.length; index++) {
            	dos.writeInt(Game.hero.items[index][0]);
            	dos.writeInt(Game.hero.items[index][1]);
            }
            
            Skill mission = null;
            // Every key from "1" up to the entry count must exist. A missing one throws, and
            // nothing is written.
            for (index = 1; index <= Game.missionLoader.entries.size(); index++) {
            	mission = (Skill) Game.missionLoader.entries.get(Integer.toString(index));
            	dos.writeInt(mission.level);
            }

            dos.writeInt(GameSettings.level);
            dos.writeInt(GameSettings.spawn);

            for (index = 0; index < GameScene.savedState.length; index++) {
            	dos.writeInt(GameScene.savedState[index]);
            }

            // Map objects are stored under the keys "41", "42", ...
            Actor mo = null;
            String key = null;
            // The same contiguity rule applies to the object keys starting at "41".
            for (index = 0; index < gameContext.sceneData.objects.size(); index++) {
            	key = Integer.toString(index + 41);
            	mo = (MapObject) gameContext.sceneData.objects.get(key);
            	dos.writeInt(mo.posX);
            	dos.writeInt(mo.posY);
            }
            
            byte[] b = baos.toByteArray();
            try {
            	// Record 1 is overwritten. In a store with no records, setRecord fails and
            	// addRecord creates the first record, which gets id 1.
            	store.setRecord(1, b, 0, b.length);
            } catch (Exception e) {
            	store.addRecord(b, 0, b.length);
            }
            dos.close();
            baos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the record store.
            closeStore();
        }
        return false;
    }

    /**
     * Loads all the selected game's data.
     * 
     * @return every integer of the first record, or null on failure
     */
    public final int[] loadAll() {
        int index;
        try {
            // A null store throws here, and the method returns null.
            byte[] data = store.getRecord(1);
            // Four bytes per int, and any trailing 1 to 3 bytes are ignored: 208 bytes gives 52
            // values.
            index = data.length >> 2;
            int[] values = new int[index];
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
             DataInputStream dis = new DataInputStream(bais);
             for (index = 0; index < values.length; index++) {
            	 values[index] = dis.readInt();
             }
             dis.close();
             bais.close();
            return values;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Closes the record store.
            closeStore();
        }

    }

    /**
     * Loads the first seven values of the saved game.
     * 
     * @return the first seven integers of the first record, or null on failure
     */
    public final int[] loadStats() {
        int index;
        try {
            byte[] data = store.getRecord(1);
            // Only the seven slot values that saveGame writes first are read.
            int[] values = new int[7];
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for (index = 0; index < 7; index++) {
            	values[index] = dis.readInt();
            }
            dis.close();
            bais.close();
            
            return values;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Closes the record store.
            closeStore();
        }
    }

    /**
     * Close the current record store.
     */
    public static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // store is cleared even if closing failed, so the next save or load must reopen a
            // store.
            store = null;
        }
    }
}
