package com.quanerex.collectorpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The collection database (JOBS 18-29) and the photo copy (JOB 17). */
@RunWith(RobolectricTestRunner.class)
public class DbTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Db db = new Db(ctx);

    @After public void close() { db.close(); }

    long car(String name, String year, String series, String color, double value) {
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("year", year); v.put("series", series); v.put("color", color); v.put("value", value);
        return db.saveCar(v, 0);
    }

    /** One column of every row, as text, and the cursor closed. */
    static List<String> col(Cursor c, String column) {
        List<String> out = new ArrayList<>();
        try { while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(column))); } finally { c.close(); }
        return out;
    }

    static int rows(Cursor c) { try { return c.getCount(); } finally { c.close(); } }

    int count(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, a)) { c.moveToFirst(); return c.getInt(0); }
    }

    @Test public void photoCopyKeepsPngAndWebpAndRefusesMissingPhotos() throws Exception {
        File dir = ctx.getCacheDir(), out = new File(dir, "out");
        File png = new File(dir, "a.PNG"), heic = new File(dir, "b.heic"), empty = new File(dir, "c.jpg");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        Files.write(heic.toPath(), new byte[]{4, 5});
        empty.createNewFile();
        String copied = TransparentPhotoProcessor.process(png, out, "car_1");
        assertEquals(new File(out, "car_1.png").getAbsolutePath(), copied);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copied).toPath()));
        String[] got = new String[2];
        TransparentPhotoProcessor.processAsync(ctx, heic, out, "car_2", new TransparentPhotoProcessor.Callback() {
            public void onSuccess(String path) { got[0] = path; }
            public void onError(Exception e) { got[1] = e.getMessage(); }
        });
        assertEquals(new File(out, "car_2.jpg").getAbsolutePath(), got[0]);
        for (File bad : new File[]{empty, new File(dir, "none.jpg"), null})
            try { TransparentPhotoProcessor.process(bad, out, "x"); fail(); } catch (IOException e) { assertEquals("Photo file is missing or empty", e.getMessage()); }
        assertEquals(copied, TransparentPhotoProcessor.process(new File(copied), out, "car_1"));
        assertEquals(3, new File(copied).length());
    }

    static TreeSet<String> schema(SQLiteDatabase d) {
        TreeSet<String> out = new TreeSet<>();
        for (String t : col(d.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('sqlite_sequence','android_metadata')", null), "name"))
            try (Cursor c = d.rawQuery("PRAGMA table_info(" + t + ")", null)) { while (c.moveToNext()) out.add(t + "." + c.getString(1) + " " + c.getString(2)); }
        return out;
    }

    @Test public void upgradeFromVersionOneGivesTheFreshSchema() {
        File path = ctx.getDatabasePath(Db.DB);
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("CREATE TABLE cars(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,year TEXT,series TEXT,color TEXT,toy_number TEXT,wheels TEXT,packaging TEXT,notes TEXT,value REAL DEFAULT 0,storage TEXT,status TEXT DEFAULT 'Collection',favorite INTEGER DEFAULT 0,created_at INTEGER,updated_at INTEGER)");
        v1.execSQL("CREATE TABLE photos(id INTEGER PRIMARY KEY AUTOINCREMENT,car_id INTEGER,path TEXT,is_cover INTEGER DEFAULT 0,sort_order INTEGER DEFAULT 0,rotation INTEGER DEFAULT 0)");
        v1.execSQL("CREATE TABLE value_history(id INTEGER PRIMARY KEY AUTOINCREMENT,car_id INTEGER,value REAL,created_at INTEGER)");
        v1.execSQL("CREATE TABLE storage_nodes(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE,location TEXT,capacity INTEGER DEFAULT 0)");
        v1.execSQL("CREATE TABLE activity(id INTEGER PRIMARY KEY AUTOINCREMENT,car_id INTEGER,action TEXT,created_at INTEGER)");
        v1.execSQL("INSERT INTO cars(name,value) VALUES('Old Timer',3)");
        v1.setVersion(1);
        v1.close();
        SQLiteDatabase upgraded = db.getWritableDatabase();
        assertEquals(14, upgraded.getVersion());
        TreeSet<String> after = schema(upgraded);
        assertEquals("Private", col(db.cars(null, false), "community_status").get(0));
        db.close();
        ctx.deleteDatabase(Db.DB);
        Db fresh = new Db(ctx);
        assertEquals(schema(fresh.getWritableDatabase()), after);
        assertEquals(25, col(fresh.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('sqlite_sequence','android_metadata')", null), "name").size());
        fresh.close();
    }

    @Test public void carsSaveSearchFavouriteAndDelete() {
        long a = car("Bone Shaker", "2019", "HW Legends", "Red", 12.5), b = car("Twin Mill", "2020", "HW Flames", "Blue", 0);
        assertTrue(a > 0 && b > a);
        ContentValues v = new ContentValues(); v.put("name", "Bone Shaker II"); v.put("status", "Wishlist"); v.put("notes", "garage find");
        assertEquals(a, db.saveCar(v, a));
        assertEquals(new TreeSet<>(List.of("Car profile updated", "Added to collection")), new TreeSet<>(col(db.carActivity(a), "action")));
        assertEquals("Bone Shaker II", col(db.car(a), "name").get(0));
        assertEquals(List.of("Bone Shaker II", "Twin Mill"), col(db.cars("  ", false), "name"));
        assertEquals(List.of("Twin Mill"), col(db.cars("flames", false), "name"));
        db.favorite(b, true);
        assertEquals(List.of("Twin Mill"), col(db.cars(null, true), "name"));
        db.toggleFavorite(b);
        db.toggleFavorite(a);
        assertEquals(List.of("Bone Shaker II"), col(db.cars(null, true), "name"));
        assertTrue(col(db.activity(a), "action").contains("Favorited"));
        assertEquals(1, db.count("status='Wishlist'"));
        assertEquals(12.5, db.totalValue(), 0);
        assertEquals("zero values stay out of the average", 12.5, db.avgValue(), 0);
        assertEquals(List.of("Bone Shaker II"), col(db.globalSearch("garage"), "name"));
        assertEquals(0, rows(db.cars("garage", false)));
        // Blank text, "Any" and -1 leave a filter out; 0 still applies as a bound.
        assertEquals(2, rows(db.advancedSearch(" ", "", null, "", "Any", "", -1, -1, false)));
        assertEquals(List.of("Twin Mill"), col(db.advancedSearch("", "", "", "", "Any", "", 0, 0, false), "name"));
        assertEquals(List.of("Bone Shaker II"), col(db.advancedSearch("garage", "19", "legends", "red", "Wishlist", "", 10, 20, true), "name"));
        assertEquals(0, rows(db.advancedSearch(null, null, null, null, "Collection", null, -1, -1, true)));
        long box = db.addStoragePlace("Box", "Box", null, 10);
        db.addPhoto(a, "/nowhere.jpg"); db.addValue(a, 3); db.addTagToCar(a, "Red"); db.addCarToCollection(a, "Legends");
        db.addCarToSet(db.ensureSet("Legends", 2), a); db.assignCarStorageId(a, box);
        db.delete(a);
        assertEquals(0, rows(db.car(a)));
        assertEquals(0, count("SELECT (SELECT COUNT(*) FROM photos)+(SELECT COUNT(*) FROM value_history)+(SELECT COUNT(*) FROM car_tags)+(SELECT COUNT(*) FROM collection_cars)+(SELECT COUNT(*) FROM set_cars)"));
        assertTrue("the deleted car leaves its place", db.deleteStorageIfEmpty(box));
    }

    @Test public void activityLogAndRecentlyViewed() throws Exception {
        long a = car("A", null, null, null, 0), b = car("B", null, null, null, 0);
        for (int i = 0; i < 14; i++) db.log(a, "step " + i);
        assertEquals(12, rows(db.carActivity(a)));
        assertEquals(15, rows(db.activity(a)));
        db.markViewed(a); Thread.sleep(5); db.markViewed(b); Thread.sleep(5); db.markViewed(a);
        assertEquals(List.of("A", "B"), col(db.recentlyViewed(), "name"));
        db.delete(b);
        assertEquals(List.of("A"), col(db.recentlyViewed(), "name"));
    }

    @Test public void valueHistory() throws Exception {
        long a = car("A", null, null, null, 1);
        assertEquals(0, db.valueHistoryMax(a), 0);
        db.addValue(a, 12.5); Thread.sleep(5); db.addValue(a, 8.5);
        assertEquals(List.of("8.5", "12.5"), col(db.values(a), "value"));
        assertEquals(8.5, db.totalValue(), 0);
        assertEquals(8.5, db.valueHistoryMin(a), 0);
        assertEquals(12.5, db.valueHistoryMax(a), 0);
        assertTrue(col(db.carActivity(a), "action").contains("Value updated to $12.50"));
        assertEquals(2, rows(db.allValues()));
    }

    @Test public void photosCoverDeleteRotateAndMove() throws Exception {
        long a = car("A", null, null, null, 0), b = car("B", null, null, null, 0);
        File f = new File(ctx.getCacheDir(), "p1.jpg");
        f.createNewFile();
        long p1 = db.addPhoto(a, f.getPath()), p2 = db.addPhoto(a, "/p2.jpg"), p3 = db.addPhoto(a, "/p3.jpg"), other = db.addPhoto(b, "/b.jpg");
        assertEquals(List.of("1", "0", "0"), col(db.photos(a), "is_cover"));
        db.coverPhoto(a, p3);
        assertEquals(List.of(String.valueOf(p3), String.valueOf(p1), String.valueOf(p2)), col(db.photos(a), "id"));
        db.coverPhoto(a, other);
        assertEquals("a photo of another car leaves none as cover", List.of("0", "0", "0"), col(db.photos(a), "is_cover"));
        db.movePhoto(a, p3, -1);
        db.movePhoto(a, p2, 1);
        assertEquals(List.of(String.valueOf(p1), String.valueOf(p3), String.valueOf(p2)), col(db.photos(a), "id"));
        assertEquals(List.of("0", "1", "2"), col(db.photos(a), "sort_order"));
        db.rotatePhoto(p2, 90); db.rotatePhoto(p2, -180);
        assertEquals("270", col(db.getReadableDatabase().rawQuery("SELECT rotation FROM photos WHERE id=?", new String[]{"" + p2}), "rotation").get(0));
        db.deletePhoto(p1);
        assertFalse(f.exists());
        assertEquals(2, rows(db.photos(a)));
        assertEquals(3, db.photoCount());
        assertEquals(2, db.countCarsWithPhotos());
        assertEquals(3, rows(db.allPhotos()));
    }

    @Test public void tagsAndCollectionBooks() {
        long a = car("A", null, null, null, 0), b = car("B", null, null, null, 0);
        long red = db.ensureTag(" Red ");
        assertEquals(red, db.ensureTag("Red"));
        assertEquals(-1, db.ensureTag("  "));
        db.addTagToCar(a, "Red"); db.addTagToCar(a, "Red"); db.addTagToCar(b, "Red"); db.addTagToCar(a, "Mint");
        assertEquals(List.of("Mint", "Red"), col(db.tagsForCar(a), "name"));
        assertEquals(List.of("1", "2"), col(db.allTags(), "n"));
        db.removeTag(a, red);
        assertEquals(List.of("Mint"), col(db.tagsForCar(a), "name"));
        db.addCarToCollection(a, "Legends"); db.addCarToCollection(a, "Legends");
        long book = db.ensureCollection("Legends");
        assertTrue(db.carInCollection(book, a));
        db.setCarInCollection(book, b, true); db.setCarInCollection(book, a, false);
        assertEquals(List.of("B"), col(db.carsInCollection(book), "name"));
        assertEquals(List.of("1"), col(db.allCollections(), "n"));
        db.updateCollectionBook(book, " Legends 2026 ", null);
        assertEquals(List.of("Legends 2026"), col(db.collectionBook(book), "name"));
        assertEquals(List.of(""), col(db.collectionBook(book), "notes"));
        db.deleteCollectionBook(book);
        assertEquals(0, rows(db.allCollections()));
        assertEquals(0, count("SELECT COUNT(*) FROM collection_cars"));
    }

    @Test public void setsGoalsAndCatalog() {
        long[] cars = new long[5];
        for (int i = 0; i < 5; i++) cars[i] = car("Car " + i, null, null, null, 0);
        long full = db.ensureSet("Full", 2), near = db.ensureSet("Near", 5), open = db.ensureSet("Open", 0);
        assertEquals("an existing set keeps its target", full, db.ensureSet("Full", 9));
        db.addCarToSet(full, cars[0]); db.addCarToSet(full, cars[1]); db.addCarToSet(full, cars[1]);
        for (int i = 0; i < 3; i++) db.addCarToSet(near, cars[i]);
        db.addCarToSet(open, cars[4]);
        assertEquals(List.of("2", "3", "1"), col(db.allSets(), "owned"));
        assertEquals(List.of("2", "5", "0"), col(db.allSets(), "target_count"));
        assertEquals(1, db.completedSets());
        assertEquals(1, db.nearlyCompleteSets());
        db.addCarToSet(near, cars[3]); db.addCarToSet(near, cars[4]);
        assertEquals(2, db.completedSets());
        assertEquals(0, db.nearlyCompleteSets());
        db.removeCarFromSet(near, cars[4]);
        assertFalse(db.carInSet(near, cars[4]));
        assertTrue(db.carInSet(near, cars[3]));
        assertEquals(4, rows(db.carsInSet(near)));
        assertEquals(0, db.setGoal(full));
        db.setSetGoal(full, 10); db.setSetGoal(full, 12);
        assertEquals(12, db.setGoal(full));
        long item = db.addSetCatalogItem(full, "Zamac", "2020", "Main", "Owned", 0, null);
        db.addSetCatalogItem(full, "Yellow", "2020", "Main", "Wanted", 4, null);
        db.addSetCatalogItem(full, "Xtra", "2020", "Main", "Missing", 0, null);
        assertEquals(-1, db.addSetCatalogItem(full, "Zamac", "2020", "Main", "Missing", 0, null));
        assertEquals(List.of("Xtra", "Yellow", "Zamac"), col(db.setCatalog(full), "name"));
        db.setCatalogStatus(item, "Missing");
        assertEquals(2, db.setCatalogCount(full, "Missing"));
    }

    @Test public void storagePlacesAssignAndDeleteOnlyWhenEmpty() {
        long a = car("A", null, null, null, 0), b = car("B", null, null, null, 0);
        long room = db.addStoragePlace("Garage", "Room", null, 0), shelf = db.addStoragePlace("Shelf 1", "Shelf", room, 40), box = db.addStoragePlace("Box", "Box", null, 10);
        assertEquals(List.of("Box", "Garage"), col(db.storageRoots(), "name"));
        assertEquals(List.of("Shelf 1"), col(db.storageChildrenById(room), "name"));
        assertEquals(List.of("Box", "Garage"), col(db.storageChildren(null), "name"));
        assertEquals(List.of("Shelf 1"), col(db.storageChildren(room), "name"));
        assertEquals(50, db.totalStorageCapacity());
        db.assignCarStorageId(a, shelf); db.assignCarStorageId(a, box);
        assertEquals("Box", col(db.car(a), "storage").get(0));
        assertEquals(0, db.storageOccupancy(shelf));
        assertEquals(1, db.storageOccupancy(box));
        assertEquals(List.of("A"), col(db.carsAtStorage(box), "name"));
        assertEquals(List.of("B"), col(db.unassignedCars(), "name"));
        db.assignCarStorage(b, "Box");
        assertEquals(2, db.storageAssignedCount("Box"));
        assertEquals(List.of("A", "B"), col(db.carsInStorage("Box"), "name"));
        assertFalse("occupied", db.deleteStorageIfEmpty(box));
        assertFalse("has a child", db.deleteStorageIfEmpty(room));
        db.unassignCarStorage(a);
        assertEquals("", col(db.car(a), "storage").get(0));
        assertEquals(0, db.storedCarCount());
        assertTrue(db.deleteStorageIfEmpty(box));
        db.renameStorage(shelf, "Shelf A", 30);
        assertEquals(List.of("30"), col(db.storagePlace(shelf), "capacity"));
        assertEquals(List.of("Shelf A"), col(db.storageNode(shelf), "name"));
        db.addStorageNode(null, "Case", "Display", 6);
        db.deleteStorageNode(room);
        assertEquals(List.of("Display"), col(db.storageNodes(), "name"));
        assertEquals(1, db.storageLocationCount());
    }

    @Test public void wishlistAndMarket() {
        long a = car("Alpha", null, null, null, 0), b = car("Beta", null, null, null, 0), c = car("Gamma", null, null, null, 0);
        ContentValues w = new ContentValues(); w.put("status", "Wishlist");
        db.saveCar(w, a); db.saveCar(new ContentValues(w), b);
        db.saveWishlistMeta(b, 1, 25, "show price");
        assertEquals(List.of("Beta", "Alpha"), col(db.wishlistPro(), "name"));
        assertEquals(List.of("1", "2"), col(db.wishlistPro(), "wish_priority"));
        assertEquals(2, db.wishlistCount());
        assertEquals(1, db.wishlistHighPriorityCount());
        assertEquals(25, db.wishlistTargetTotal(), 0);
        db.moveWishlistToCollection(b);
        assertEquals(List.of("Alpha"), col(db.wishlist(), "name"));
        assertTrue(col(db.activity(b), "action").contains("Moved from Wishlist to Collection"));
        db.setMarketStatus(a, "For Sale", 5, null); db.setMarketStatus(b, "For Sale or Trade", 9, "swap"); db.setMarketStatus(c, "For Trade", 0, null);
        assertEquals(List.of("Gamma", "Beta", "Alpha"), col(db.marketCars(), "name"));
        assertEquals(2, rows(db.tradeCars()));
        assertEquals(2, db.marketCount("For Trade"));
        assertEquals(2, db.marketCount("For Sale"));
        assertTrue(col(db.carActivity(c), "action").contains("Market status changed to For Trade"));
    }

    @Test public void recycleBinKeepsTheCarAndItsPhotosForRestore() {
        ContentValues v = new ContentValues();
        v.put("name", "Deora II"); v.put("year", "2021"); v.put("value", 7.25); v.put("favorite", 1); v.put("community_status", "For Trade");
        long id = db.saveCar(v, 0);
        db.addPhoto(id, "/front.jpg"); db.addPhoto(id, "/back.jpg");
        assertFalse(db.moveToRecycle(id + 100));
        assertTrue(db.moveToRecycle(id));
        assertEquals(0, rows(db.car(id)));
        assertEquals(0, db.photoCount());
        assertEquals(1, db.recycleCount());
        assertEquals(List.of(String.valueOf(id)), col(db.recycledCars(), "original_id"));
        long rid = Long.parseLong(col(db.recycledCars(), "id").get(0));
        assertEquals(-1, db.restoreRecycle(rid + 100));
        long back = db.restoreRecycle(rid);
        assertNotEquals(id, back);
        try (Cursor c = db.car(back)) {
            assertTrue(c.moveToFirst());
            assertEquals("Deora II", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(7.25, c.getDouble(c.getColumnIndexOrThrow("value")), 0);
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("favorite")));
            assertEquals("For Trade", c.getString(c.getColumnIndexOrThrow("community_status")));
            assertTrue("NULL stays NULL", c.isNull(c.getColumnIndexOrThrow("series")));
        }
        assertEquals(List.of("/front.jpg", "/back.jpg"), col(db.photos(back), "path"));
        assertEquals(List.of("1", "0"), col(db.photos(back), "is_cover"));
        assertEquals("Restored from Recycle Bin", col(db.carActivity(back), "action").get(0));
        assertEquals(0, db.recycleCount());
        assertEquals(0, count("SELECT COUNT(*) FROM recycle_photos"));
        db.moveToRecycle(back);
        db.emptyRecycle();
        assertEquals(0, db.recycleCount() + count("SELECT COUNT(*) FROM recycle_photos"));
    }

    @Test public void statisticsAndDataHealth() {
        long start = System.currentTimeMillis();
        long a = car("Bone Shaker", "2019", "Legends", "Red", 20), b = car(" bone shaker", "2019", "Legends", "Red", 5), c = car("BONE SHAKER", "2019", "Legends", "Red", 0);
        long d = car("Twin Mill", " ", null, "Blue", 30);
        assertEquals(List.of("2019", "Unknown"), col(db.collectionByYear(), "label"));
        assertEquals(List.of("3", "1"), col(db.yearStats(), "n"));
        assertEquals(List.of("Legends", "Unknown"), col(db.collectionBySeries(), "label"));
        assertEquals(List.of("Legends", "Unknown"), col(db.topSeries(), "label"));
        assertEquals(List.of("Red", "Blue"), col(db.topColors(), "label"));
        assertEquals(4, db.addedSince(start));
        assertEquals(0, db.addedSince(System.currentTimeMillis() + 1000));
        assertEquals(4, rows(db.recent()));
        assertEquals(List.of("Twin Mill", "Bone Shaker", " bone shaker", "BONE SHAKER"), col(db.mostValuable(), "name"));
        db.setFeaturedPublic(d, true);
        assertEquals(List.of("Twin Mill"), col(db.featuredPublicCars(), "name"));
        assertEquals(1, db.featuredPublicCount());
        assertEquals(4, rows(db.missingInfo()));
        db.addPhoto(a, "/a.jpg");
        assertEquals(3, db.missingPhotos());
        // duplicateGroups folds case but not spaces; the likely-duplicate key trims too.
        assertEquals(List.of("2"), col(db.duplicateGroups(), "n"));
        assertEquals(1, db.likelyDuplicateCarGroups());
        try (Cursor g = db.likelyDuplicateCars()) {
            assertTrue(g.moveToFirst());
            assertEquals(3, g.getInt(g.getColumnIndexOrThrow("n")));
            assertEquals(List.of("" + a, "" + b, "" + c), col(db.duplicateMembers(g.getString(0), g.getString(1), g.getString(2), g.getString(3), g.getString(4)), "id"));
        }
        long set = db.ensureSet("S", 1), shelf = db.addStoragePlace("Shelf", "Shelf", null, 0);
        db.addCarToSet(set, a); db.assignCarStorageId(b, shelf);
        db.getWritableDatabase().delete("sets", "id=?", new String[]{"" + set});
        db.getWritableDatabase().execSQL("INSERT INTO photos(car_id,path) VALUES(999,'/ghost.jpg')");
        db.getWritableDatabase().delete("storage_places", "id=?", new String[]{"" + shelf});
        assertEquals(1, db.orphanPhotoRecords());
        assertEquals(1, db.brokenStorageAssignments());
        assertEquals(1, db.brokenSetAssignments());
        db.repairRelationalOrphans();
        assertEquals(0, db.orphanPhotoRecords() + db.brokenStorageAssignments() + db.brokenSetAssignments());
    }

    @Test public void settingsTransactionsCrashesSavedSearchesAndBackups() {
        long a = car("A", null, null, null, 0);
        assertEquals("dark", db.setting("theme", "dark"));
        db.saveSetting("theme", "light"); db.saveSetting("theme", "racing");
        assertEquals("racing", db.setting("theme", "dark"));
        db.saveSetting("blank", null);
        assertNull(db.setting("blank", "def"));
        db.addTransaction(a, "Sale", 5, "Joe", null); db.addTransaction(a, "Sale", 2.5, "Ann", null); db.addTransaction(999, "Purchase", 1, null, null);
        assertEquals(7.5, db.transactionTotal("Sale"), 0);
        assertEquals(0, db.transactionTotal("sale"), 0);
        assertEquals(3, rows(db.transactions()));
        assertTrue(col(db.activity(a), "action").contains("Sale $5.0"));
        db.recordCrash("boom");
        assertEquals(List.of("boom"), col(db.crashLog(), "message"));
        long s1 = db.saveSearch("Reds", "red"), s2 = db.saveSearch("Blues", "blue");
        assertEquals(List.of("Blues", "Reds"), col(db.savedSearches(), "name"));
        db.deleteSavedSearch(s2);
        assertEquals(List.of(String.valueOf(s1)), col(db.savedSearches(), "id"));
        db.recordBackup("export", "/sdcard/backup.zip");
        assertEquals(List.of("/sdcard/backup.zip"), col(db.backupHistory(), "path"));
    }
}
