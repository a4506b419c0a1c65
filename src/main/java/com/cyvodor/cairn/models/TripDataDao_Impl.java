/*
 * Stores TripData rows in a Room database and reads them back, on their own or joined to their
 * track legs and each leg's points. Writes turn each TripData field into a placeholder value,
 * using Converters for dates, lists and nested objects; reads turn cursor columns back through the
 * same Converters and build TripData with its positional constructor. Each write opens a
 * transaction on the shared RoomDatabase and ends it in a finally block, and shared statements are
 * acquired before use and released afterwards. The relation reads make three passes: the trip
 * query collects trip ids, one query fetches the legs for those ids and collects leg ids, and
 * another fetches the points for those legs before everything is put together.
 */
package com.cyvodor.cairn.models;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cyvodor.cairn.api2.CairnRecipient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements TripDataDao against one RoomDatabase. Every adapter and shared statement below is
 * built once in the constructor and reused for the life of this object, so nothing here should be
 * made per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TripDataDao_Impl implements TripDataDao {
  // The database every query, statement and transaction in this class runs on; all the adapters
  // and shared statements are bound to this same instance.
  private final RoomDatabase __db;

  // Inserts whole TripData rows with INSERT OR ABORT, so a constraint violation fails the
  // statement and the exception reaches the caller's transaction.
  private final EntityInsertionAdapter<TripData> __insertionAdapterOfTripData;

  // Deletes one row per TripData, matched only by tripId; the other fields of the object passed in
  // are ignored.
  private final EntityDeletionOrUpdateAdapter<TripData> __deletionAdapterOfTripData;

  // Rewrites all 22 columns of the row whose tripId equals the object's tripId, using UPDATE OR
  // ABORT.
  private final EntityDeletionOrUpdateAdapter<TripData> __updateAdapterOfTripData;

  // A shared statement compiles its SQL once and hands the same statement back from acquire; each
  // use must be followed by release, or later calls will compile a fresh one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Removes rows whose localTrackState is exactly 'local.active', the same literal that
  // getAllNonActive excludes and getActiveTrack selects.
  private final SharedSQLiteStatement __preparedStmtOfDeleteActive;

  // Removes every row whose localTrackState is NULL; rows with any non-null state are kept.
  private final SharedSQLiteStatement __preparedStmtOfDeleteServerTrips;

  // Sets only tripName for one tripId; the other columns are left unchanged.
  private final SharedSQLiteStatement __preparedStmtOfUpdateName;

  // Sets only trackActivity for one tripId.
  private final SharedSQLiteStatement __preparedStmtOfUpdateTrackActivityType;

  // Sets only the deleted flag for one tripId, stored as 1 or 0.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeleted;

  // Sets only localTrackState for one tripId, which decides which of the state-filtered queries in
  // this class will see the row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalTrackState;

  // Builds every adapter and shared statement against the given database; none of them runs SQL
  // until a DAO method uses it.
  public TripDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTripData = new EntityInsertionAdapter<TripData>(__db) {
      @Override
      public String createQuery() {
        // The column list and the placeholder positions in bind must stay in the same order:
        // position 1 is tripId, position 22 is localTrackState. Adding a column means changing
        // this string and the bind indices together.
        return "INSERT OR ABORT INTO `TripData` (`tripId`,`startDate`,`endDate`,`tripName`,`ownerEmail`,`deleted`,`type`,`updatedAt`,`simplePoints`,`destination`,`cairnIsCheckedIn`,`safetyContacts`,`cairnMessage`,`cairnPoints`,`latitude`,`longitude`,`expectedReturnLabel`,`expectedReturnDate`,`timezone`,`trackTotal`,`trackActivity`,`localTrackState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one TripData into the 22 placeholders. Nullable references bind SQL NULL, dates and
      // structured fields are turned into Long or String by Converters first, and booleans become
      // 1 or 0.
      @Override
      public void bind(SupportSQLiteStatement statement, TripData value) {
        // Each nullable String getter is checked so that a null field binds NULL; the string bind
        // method is not given a null.
        if (value.getTripId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTripId());
        }
        // Dates are stored as the Long that Converters.dateToTimestamp returns; when that Long is
        // null the column is NULL rather than 0.
        final Long _tmp = Converters.dateToTimestamp(value.getStartDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final Long _tmp_1 = Converters.dateToTimestamp(value.getEndDate());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_1);
        }
        if (value.getTripName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getTripName());
        }
        if (value.getOwnerEmail() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getOwnerEmail());
        }
        // deleted is a primitive boolean, so it is never NULL in the row: true binds 1 and false
        // binds 0.
        final int _tmp_2 = value.getDeleted() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        if (value.getType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getType());
        }
        final Long _tmp_3 = Converters.dateToTimestamp(value.getUpdatedAt());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        // simplePoints is stored as the String that Converters.fromSimplePoints produces; it binds
        // NULL when the converter returns null.
        final String _tmp_4 = Converters.fromSimplePoints(value.getSimplePoints());
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_4);
        }
        if (value.getDestination() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getDestination());
        }
        // cairnIsCheckedIn is a nullable Boolean with three stored states: null binds NULL, true
        // binds 1, false binds 0. The readers below decode the same three states.
        final Integer _tmp_5;
        if (value.getCairnIsCheckedIn() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getCairnIsCheckedIn() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_5);
        }
        // safetyContacts, a list of CairnRecipient, is stored as one String column through
        // Converters.fromCairnRecipients.
        final String _tmp_6 = Converters.fromCairnRecipients(value.getSafetyContacts());
        if (_tmp_6 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_6);
        }
        if (value.getCairnMessage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getCairnMessage());
        }
        // cairnPoints is likewise flattened to one String by Converters.fromCairnPoints and
        // rebuilt by Converters.toCairnPoints when read.
        final String _tmp_7 = Converters.fromCairnPoints(value.getCairnPoints());
        if (_tmp_7 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_7);
        }
        // Latitude and longitude are bound as REAL values; a null coordinate binds NULL so the
        // readers can return null instead of 0.0.
        if (value.getLatitude() == null) {
          statement.bindNull(15);
        } else {
          statement.bindDouble(15, value.getLatitude());
        }
        if (value.getLongitude() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, value.getLongitude());
        }
        if (value.getExpectedReturnLabel() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, value.getExpectedReturnLabel());
        }
        // expectedReturnDate uses the same date-to-Long conversion as startDate, endDate and
        // updatedAt.
        final Long _tmp_8 = Converters.dateToTimestamp(value.getExpectedReturnDate());
        if (_tmp_8 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_8);
        }
        if (value.getTimezone() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, value.getTimezone());
        }
        // trackTotal is an object stored as the String that Converters.fromTrackTotal produces.
        final String _tmp_9 = Converters.fromTrackTotal(value.getTrackTotal());
        if (_tmp_9 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_9);
        }
        if (value.getTrackActivity() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, value.getTrackActivity());
        }
        if (value.getLocalTrackState() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, value.getLocalTrackState());
        }
      }
    };
    // The delete statement needs only the key, so bind fills the single placeholder from
    // getTripId.
    this.__deletionAdapterOfTripData = new EntityDeletionOrUpdateAdapter<TripData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TripData` WHERE `tripId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TripData value) {
        if (value.getTripId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTripId());
        }
      }
    };
    // The update statement has 23 placeholders: 22 for the SET list in column order, plus one for
    // the WHERE key.
    this.__updateAdapterOfTripData = new EntityDeletionOrUpdateAdapter<TripData>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `TripData` SET `tripId` = ?,`startDate` = ?,`endDate` = ?,`tripName` = ?,`ownerEmail` = ?,`deleted` = ?,`type` = ?,`updatedAt` = ?,`simplePoints` = ?,`destination` = ?,`cairnIsCheckedIn` = ?,`safetyContacts` = ?,`cairnMessage` = ?,`cairnPoints` = ?,`latitude` = ?,`longitude` = ?,`expectedReturnLabel` = ?,`expectedReturnDate` = ?,`timezone` = ?,`trackTotal` = ?,`trackActivity` = ?,`localTrackState` = ? WHERE `tripId` = ?";
      }

      // Binds positions 1 to 22 exactly as the insertion adapter does, then binds the WHERE key at
      // position 23.
      @Override
      public void bind(SupportSQLiteStatement statement, TripData value) {
        if (value.getTripId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getTripId());
        }
        final Long _tmp = Converters.dateToTimestamp(value.getStartDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final Long _tmp_1 = Converters.dateToTimestamp(value.getEndDate());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_1);
        }
        if (value.getTripName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getTripName());
        }
        if (value.getOwnerEmail() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getOwnerEmail());
        }
        final int _tmp_2 = value.getDeleted() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        if (value.getType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getType());
        }
        final Long _tmp_3 = Converters.dateToTimestamp(value.getUpdatedAt());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        final String _tmp_4 = Converters.fromSimplePoints(value.getSimplePoints());
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_4);
        }
        if (value.getDestination() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getDestination());
        }
        final Integer _tmp_5;
        if (value.getCairnIsCheckedIn() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getCairnIsCheckedIn() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_5);
        }
        final String _tmp_6 = Converters.fromCairnRecipients(value.getSafetyContacts());
        if (_tmp_6 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_6);
        }
        if (value.getCairnMessage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getCairnMessage());
        }
        final String _tmp_7 = Converters.fromCairnPoints(value.getCairnPoints());
        if (_tmp_7 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_7);
        }
        if (value.getLatitude() == null) {
          statement.bindNull(15);
        } else {
          statement.bindDouble(15, value.getLatitude());
        }
        if (value.getLongitude() == null) {
          statement.bindNull(16);
        } else {
          statement.bindDouble(16, value.getLongitude());
        }
        if (value.getExpectedReturnLabel() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, value.getExpectedReturnLabel());
        }
        final Long _tmp_8 = Converters.dateToTimestamp(value.getExpectedReturnDate());
        if (_tmp_8 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_8);
        }
        if (value.getTimezone() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, value.getTimezone());
        }
        final String _tmp_9 = Converters.fromTrackTotal(value.getTrackTotal());
        if (_tmp_9 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_9);
        }
        if (value.getTrackActivity() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, value.getTrackActivity());
        }
        if (value.getLocalTrackState() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, value.getLocalTrackState());
        }
        // Position 23 takes the same getTripId value as position 1, so the SET of tripId writes
        // back the value it matched on. This adapter therefore cannot change a trip's id; an
        // object whose tripId is not in the table updates nothing.
        if (value.getTripId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, value.getTripId());
        }
      }
    };
    // tripId = ? never matches when NULL is bound, so deleteById(null) deletes no rows.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TripData WHERE tripId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteActive = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The state is written into the SQL rather than bound, so this statement takes no
        // arguments and always targets the same state value.
        final String _query = "DELETE FROM TripData WHERE localTrackState = 'local.active'";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteServerTrips = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // IS NULL is used because localTrackState = NULL would match no row.
        final String _query = "DELETE FROM TripData WHERE localTrackState IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new name and placeholder 2 is the tripId; updateName binds them in
        // that order even though its parameters come the other way round.
        final String _query = "UPDATE TripData SET tripName = ? WHERE tripId =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTrackActivityType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same layout as the name update: new trackActivity value first, tripId second.
        final String _query = "UPDATE TripData SET trackActivity = ? WHERE tripId =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new deleted value is placeholder 1 and is bound as 1 or 0 by updateDeleted.
        final String _query = "UPDATE TripData SET deleted = ? WHERE tripId =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocalTrackState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new state and placeholder 2 the tripId; binding NULL as the state
        // moves the row into the set that deleteServerTrips removes.
        final String _query = "UPDATE TripData SET localTrackState = ? WHERE tripId =?";
        return _query;
      }
    };
  }

  // Inserts all the given trips in one transaction. If any insert aborts, the exception skips
  // setTransactionSuccessful, so endTransaction rolls back the rows already inserted in this call.
  // An empty array opens and commits an empty transaction.
  @Override
  public void insertAll(final TripData... trips) {
    // Room throws here if the thread is inside a suspending transaction, where a blocking call
    // like this one must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The insertion adapter reuses one compiled statement for every element, binding and
      // executing each trip in turn.
      __insertionAdapterOfTripData.insert(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // List form of insertAll with the same all-or-nothing behaviour: one aborted insert rolls back
  // the whole list.
  @Override
  public void insert(final List<TripData> trips) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTripData.insert(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row whose tripId equals trip.getTripId(); if no row matches, nothing changes and
  // no error is raised.
  @Override
  public void delete(final TripData trip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTripData.handle(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each listed trip by tripId in one transaction, so a failure partway through keeps
  // every row.
  @Override
  public void delete(final List<TripData> trips) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTripData.handleMultiple(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites each listed trip's row in one transaction. Trips whose tripId is not in the table
  // change nothing, and an aborted update rolls back the updates already made in this call.
  @Override
  public void update(final List<TripData> trips) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update statement once per element and adds up the affected row
      // counts; that total is not returned here.
      __updateAdapterOfTripData.handleMultiple(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs the mergeTrips body defined on TripDataDao.DefaultImpls inside one outer transaction,
  // handing it this DAO. The DAO methods it calls open their own transactions, and these nest
  // inside this one, so the merge commits or rolls back as a whole.
  @Override
  public MergeResults mergeTrips(final List<TripData> tripResults) {
    __db.beginTransaction();
    try {
      // Passing TripDataDao_Impl.this routes the default body's DAO calls back to the methods of
      // this class rather than to another instance.
      MergeResults _result = TripDataDao.DefaultImpls.mergeTrips(TripDataDao_Impl.this, tripResults);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The argument is bound before the transaction begins, and release in the finally block returns
  // the shared statement even when the delete throws.
  @Override
  public void deleteById(final String tripId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    if (tripId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tripId);
    }
    // The delete runs in its own transaction; when called from mergeTrips this becomes a nested
    // transaction inside the merge.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // release comes after endTransaction in the same finally block, so the statement is returned
      // even when ending the transaction is what fails.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Removes the 'local.active' row or rows; there is no argument to bind, so the statement is
  // executed straight after acquire.
  @Override
  public void deleteActive() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteActive.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteActive.release(_stmt);
    }
  }

  // Removes every row with a NULL localTrackState in one statement; rows that have a local state
  // survive.
  @Override
  public void deleteServerTrips() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteServerTrips.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteServerTrips.release(_stmt);
    }
  }

  // Renames one trip. A null name stores NULL in tripName, and a null or unknown tripId updates no
  // row.
  @Override
  public void updateName(final String tripId, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateName.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    // The index is set to 2 explicitly so tripId fills the WHERE placeholder after the name.
    _argIndex = 2;
    if (tripId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tripId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateName.release(_stmt);
    }
  }

  // Changes trackActivity for one trip; the bind order follows the SQL, value first and tripId
  // second.
  @Override
  public void updateTrackActivityType(final String tripId, final String activityType) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTrackActivityType.acquire();
    int _argIndex = 1;
    if (activityType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, activityType);
    }
    _argIndex = 2;
    if (tripId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tripId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTrackActivityType.release(_stmt);
    }
  }

  // Sets the deleted flag for one trip; true binds 1 and false binds 0, which the readers decode
  // as any nonzero value meaning true.
  @Override
  public void updateDeleted(final String tripId, final boolean deleted) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeleted.acquire();
    int _argIndex = 1;
    final int _tmp = deleted ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (tripId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tripId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDeleted.release(_stmt);
    }
  }

  // Moves one trip between states: NULL makes it visible to deleteServerTrips and hides it from
  // the local-track queries, while 'local.active' makes it the row getActiveTrack returns.
  @Override
  public void updateLocalTrackState(final String tripId, final String state) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocalTrackState.acquire();
    int _argIndex = 1;
    if (state == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, state);
    }
    _argIndex = 2;
    if (tripId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, tripId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLocalTrackState.release(_stmt);
    }
  }

  // Returns trips that are not in the 'local.active' state and either have no local state or
  // belong to username. For example, a row with NULL state and any owner is kept; a row with some
  // other non-null state is kept only when ownerEmail equals username; a 'local.active' row is
  // always dropped.
  @Override
  public List<TripData> getAllNonActive(final String username) {
    // IS NOT treats NULL as an ordinary value, so rows with NULL state pass the first test; with
    // != they would compare to NULL and be dropped. A null username makes ownerEmail = ? never
    // true, leaving only the NULL-state rows.
    final String _sql = "SELECT * FROM TripData WHERE localTrackState IS NOT 'local.active' AND ((localTrackState IS NULL) OR (ownerEmail = ?))";
    // The query object comes from Room's pool sized for one argument, and it is returned to the
    // pool by release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is closed in the finally block even when building a TripData throws partway
    // through.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name once, before the loop, so the result does not depend on the
      // order SELECT * returns them in; a missing column throws at once instead of producing a
      // partial object.
      final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfTripName = CursorUtil.getColumnIndexOrThrow(_cursor, "tripName");
      final int _cursorIndexOfOwnerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerEmail");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfSimplePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "simplePoints");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfCairnIsCheckedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnIsCheckedIn");
      final int _cursorIndexOfSafetyContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyContacts");
      final int _cursorIndexOfCairnMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnMessage");
      final int _cursorIndexOfCairnPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnPoints");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfExpectedReturnLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnLabel");
      final int _cursorIndexOfExpectedReturnDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnDate");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfTrackTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "trackTotal");
      final int _cursorIndexOfTrackActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "trackActivity");
      final int _cursorIndexOfLocalTrackState = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackState");
      // The list is presized to the cursor's row count, so adding rows does not resize it.
      final List<TripData> _result = new ArrayList<TripData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TripData _item;
        final String _tmpTripId;
        _tmpTripId = _cursor.getString(_cursorIndexOfTripId);
        final Date _tmpStartDate;
        final Long _tmp;
        // Dates are checked with isNull before getLong because getLong returns 0 for a NULL
        // column, which would turn a missing date into the epoch instead of null.
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = Converters.fromTimestamp(_tmp);
        final Date _tmpEndDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEndDate = Converters.fromTimestamp(_tmp_1);
        final String _tmpTripName;
        _tmpTripName = _cursor.getString(_cursorIndexOfTripName);
        final String _tmpOwnerEmail;
        _tmpOwnerEmail = _cursor.getString(_cursorIndexOfOwnerEmail);
        final boolean _tmpDeleted;
        final int _tmp_2;
        // deleted is read as an int without a NULL check; any nonzero value is true, and a NULL
        // would read as 0 and give false.
        _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_2 != 0;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final Date _tmpUpdatedAt;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _tmpUpdatedAt = Converters.fromTimestamp(_tmp_3);
        final TripSimplePoints _tmpSimplePoints;
        final String _tmp_4;
        // The stored String is handed to Converters.toSimplePoints as read, NULL included, so how
        // a NULL column maps is up to that converter.
        _tmp_4 = _cursor.getString(_cursorIndexOfSimplePoints);
        _tmpSimplePoints = Converters.toSimplePoints(_tmp_4);
        final String _tmpDestination;
        _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
        final Boolean _tmpCairnIsCheckedIn;
        final Integer _tmp_5;
        // Reverses the three-state encoding: NULL gives a null Boolean, 0 gives false, and any
        // other integer gives true.
        if (_cursor.isNull(_cursorIndexOfCairnIsCheckedIn)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfCairnIsCheckedIn);
        }
        if (_tmp_5 == null) {
          _tmpCairnIsCheckedIn = null;
        } else {
          _tmpCairnIsCheckedIn = _tmp_5 != 0;
        }
        final List<CairnRecipient> _tmpSafetyContacts;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfSafetyContacts);
        _tmpSafetyContacts = Converters.toCairnRecipients(_tmp_6);
        final String _tmpCairnMessage;
        _tmpCairnMessage = _cursor.getString(_cursorIndexOfCairnMessage);
        final List<CairnPoint> _tmpCairnPoints;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfCairnPoints);
        _tmpCairnPoints = Converters.toCairnPoints(_tmp_7);
        final Double _tmpLatitude;
        // The isNull check keeps a missing coordinate as a null Double instead of the 0.0 that
        // getDouble would return.
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpExpectedReturnLabel;
        _tmpExpectedReturnLabel = _cursor.getString(_cursorIndexOfExpectedReturnLabel);
        final Date _tmpExpectedReturnDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfExpectedReturnDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfExpectedReturnDate);
        }
        _tmpExpectedReturnDate = Converters.fromTimestamp(_tmp_8);
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final TrackTotal _tmpTrackTotal;
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfTrackTotal);
        _tmpTrackTotal = Converters.toTrackTotal(_tmp_9);
        final String _tmpTrackActivity;
        _tmpTrackActivity = _cursor.getString(_cursorIndexOfTrackActivity);
        final String _tmpLocalTrackState;
        _tmpLocalTrackState = _cursor.getString(_cursorIndexOfLocalTrackState);
        // The constructor is positional, so the arguments must stay in the same order as
        // TripData's constructor; two Date or String fields swapped here would still compile.
        _item = new TripData(_tmpTripId,_tmpStartDate,_tmpEndDate,_tmpTripName,_tmpOwnerEmail,_tmpDeleted,_tmpType,_tmpUpdatedAt,_tmpSimplePoints,_tmpDestination,_tmpCairnIsCheckedIn,_tmpSafetyContacts,_tmpCairnMessage,_tmpCairnPoints,_tmpLatitude,_tmpLongitude,_tmpExpectedReturnLabel,_tmpExpectedReturnDate,_tmpTimezone,_tmpTrackTotal,_tmpTrackActivity,_tmpLocalTrackState);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row with no filter, decoded field by field the same way as getAllNonActive; an
  // empty table gives an empty list, not null.
  @Override
  public List<TripData> debugGetAllTrips() {
    final String _sql = "SELECT * FROM TripData";
    // Zero arguments, so nothing is bound before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfTripName = CursorUtil.getColumnIndexOrThrow(_cursor, "tripName");
      final int _cursorIndexOfOwnerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerEmail");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfSimplePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "simplePoints");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfCairnIsCheckedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnIsCheckedIn");
      final int _cursorIndexOfSafetyContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyContacts");
      final int _cursorIndexOfCairnMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnMessage");
      final int _cursorIndexOfCairnPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnPoints");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfExpectedReturnLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnLabel");
      final int _cursorIndexOfExpectedReturnDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnDate");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfTrackTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "trackTotal");
      final int _cursorIndexOfTrackActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "trackActivity");
      final int _cursorIndexOfLocalTrackState = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackState");
      final List<TripData> _result = new ArrayList<TripData>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TripData _item;
        final String _tmpTripId;
        _tmpTripId = _cursor.getString(_cursorIndexOfTripId);
        final Date _tmpStartDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = Converters.fromTimestamp(_tmp);
        final Date _tmpEndDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEndDate = Converters.fromTimestamp(_tmp_1);
        final String _tmpTripName;
        _tmpTripName = _cursor.getString(_cursorIndexOfTripName);
        final String _tmpOwnerEmail;
        _tmpOwnerEmail = _cursor.getString(_cursorIndexOfOwnerEmail);
        final boolean _tmpDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_2 != 0;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final Date _tmpUpdatedAt;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _tmpUpdatedAt = Converters.fromTimestamp(_tmp_3);
        final TripSimplePoints _tmpSimplePoints;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfSimplePoints);
        _tmpSimplePoints = Converters.toSimplePoints(_tmp_4);
        final String _tmpDestination;
        _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
        final Boolean _tmpCairnIsCheckedIn;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfCairnIsCheckedIn)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfCairnIsCheckedIn);
        }
        if (_tmp_5 == null) {
          _tmpCairnIsCheckedIn = null;
        } else {
          _tmpCairnIsCheckedIn = _tmp_5 != 0;
        }
        final List<CairnRecipient> _tmpSafetyContacts;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfSafetyContacts);
        _tmpSafetyContacts = Converters.toCairnRecipients(_tmp_6);
        final String _tmpCairnMessage;
        _tmpCairnMessage = _cursor.getString(_cursorIndexOfCairnMessage);
        final List<CairnPoint> _tmpCairnPoints;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfCairnPoints);
        _tmpCairnPoints = Converters.toCairnPoints(_tmp_7);
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpExpectedReturnLabel;
        _tmpExpectedReturnLabel = _cursor.getString(_cursorIndexOfExpectedReturnLabel);
        final Date _tmpExpectedReturnDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfExpectedReturnDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfExpectedReturnDate);
        }
        _tmpExpectedReturnDate = Converters.fromTimestamp(_tmp_8);
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final TrackTotal _tmpTrackTotal;
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfTrackTotal);
        _tmpTrackTotal = Converters.toTrackTotal(_tmp_9);
        final String _tmpTrackActivity;
        _tmpTrackActivity = _cursor.getString(_cursorIndexOfTrackActivity);
        final String _tmpLocalTrackState;
        _tmpLocalTrackState = _cursor.getString(_cursorIndexOfLocalTrackState);
        _item = new TripData(_tmpTripId,_tmpStartDate,_tmpEndDate,_tmpTripName,_tmpOwnerEmail,_tmpDeleted,_tmpType,_tmpUpdatedAt,_tmpSimplePoints,_tmpDestination,_tmpCairnIsCheckedIn,_tmpSafetyContacts,_tmpCairnMessage,_tmpCairnPoints,_tmpLatitude,_tmpLongitude,_tmpExpectedReturnLabel,_tmpExpectedReturnDate,_tmpTimezone,_tmpTrackTotal,_tmpTrackActivity,_tmpLocalTrackState);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one trip by id. LIMIT 1 stops after the first match, and a null or unknown tripId
  // returns null rather than throwing.
  @Override
  public TripData getById(final String tripId) {
    final String _sql = "SELECT * FROM TripData WHERE tripId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (tripId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tripId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
      final int _cursorIndexOfTripName = CursorUtil.getColumnIndexOrThrow(_cursor, "tripName");
      final int _cursorIndexOfOwnerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerEmail");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfSimplePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "simplePoints");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfCairnIsCheckedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnIsCheckedIn");
      final int _cursorIndexOfSafetyContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyContacts");
      final int _cursorIndexOfCairnMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnMessage");
      final int _cursorIndexOfCairnPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnPoints");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfExpectedReturnLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnLabel");
      final int _cursorIndexOfExpectedReturnDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnDate");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfTrackTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "trackTotal");
      final int _cursorIndexOfTrackActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "trackActivity");
      final int _cursorIndexOfLocalTrackState = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackState");
      final TripData _result;
      // moveToFirst returns false when no row matched, which is the only path to a null result.
      if (_cursor.moveToFirst()) {
        final String _tmpTripId;
        _tmpTripId = _cursor.getString(_cursorIndexOfTripId);
        final Date _tmpStartDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = Converters.fromTimestamp(_tmp);
        final Date _tmpEndDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEndDate = Converters.fromTimestamp(_tmp_1);
        final String _tmpTripName;
        _tmpTripName = _cursor.getString(_cursorIndexOfTripName);
        final String _tmpOwnerEmail;
        _tmpOwnerEmail = _cursor.getString(_cursorIndexOfOwnerEmail);
        final boolean _tmpDeleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
        _tmpDeleted = _tmp_2 != 0;
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final Date _tmpUpdatedAt;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _tmpUpdatedAt = Converters.fromTimestamp(_tmp_3);
        final TripSimplePoints _tmpSimplePoints;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfSimplePoints);
        _tmpSimplePoints = Converters.toSimplePoints(_tmp_4);
        final String _tmpDestination;
        _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
        final Boolean _tmpCairnIsCheckedIn;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfCairnIsCheckedIn)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfCairnIsCheckedIn);
        }
        if (_tmp_5 == null) {
          _tmpCairnIsCheckedIn = null;
        } else {
          _tmpCairnIsCheckedIn = _tmp_5 != 0;
        }
        final List<CairnRecipient> _tmpSafetyContacts;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfSafetyContacts);
        _tmpSafetyContacts = Converters.toCairnRecipients(_tmp_6);
        final String _tmpCairnMessage;
        _tmpCairnMessage = _cursor.getString(_cursorIndexOfCairnMessage);
        final List<CairnPoint> _tmpCairnPoints;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfCairnPoints);
        _tmpCairnPoints = Converters.toCairnPoints(_tmp_7);
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final String _tmpExpectedReturnLabel;
        _tmpExpectedReturnLabel = _cursor.getString(_cursorIndexOfExpectedReturnLabel);
        final Date _tmpExpectedReturnDate;
        final Long _tmp_8;
        if (_cursor.isNull(_cursorIndexOfExpectedReturnDate)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getLong(_cursorIndexOfExpectedReturnDate);
        }
        _tmpExpectedReturnDate = Converters.fromTimestamp(_tmp_8);
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final TrackTotal _tmpTrackTotal;
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfTrackTotal);
        _tmpTrackTotal = Converters.toTrackTotal(_tmp_9);
        final String _tmpTrackActivity;
        _tmpTrackActivity = _cursor.getString(_cursorIndexOfTrackActivity);
        final String _tmpLocalTrackState;
        _tmpLocalTrackState = _cursor.getString(_cursorIndexOfLocalTrackState);
        _result = new TripData(_tmpTripId,_tmpStartDate,_tmpEndDate,_tmpTripName,_tmpOwnerEmail,_tmpDeleted,_tmpType,_tmpUpdatedAt,_tmpSimplePoints,_tmpDestination,_tmpCairnIsCheckedIn,_tmpSafetyContacts,_tmpCairnMessage,_tmpCairnPoints,_tmpLatitude,_tmpLongitude,_tmpExpectedReturnLabel,_tmpExpectedReturnDate,_tmpTimezone,_tmpTrackTotal,_tmpTrackActivity,_tmpLocalTrackState);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every trip that has a local state, each paired with its legs and each leg with its
  // points. The three queries run inside one transaction so trips, legs and points are read from
  // the same state of the database.
  @Override
  public List<TripWithLegs> getLocalTracksWithLegs() {
    // IS NOT NULL keeps every row with any local state, including the 'local.active' one.
    final String _sql = "SELECT * FROM TripData where localTrackState IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The cursor is requested with the copy flag set to true, as Room's relation queries are,
      // and it is closed in the inner finally before the transaction ends in the outer one.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
        final int _cursorIndexOfTripName = CursorUtil.getColumnIndexOrThrow(_cursor, "tripName");
        final int _cursorIndexOfOwnerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerEmail");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
        final int _cursorIndexOfSimplePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "simplePoints");
        final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
        final int _cursorIndexOfCairnIsCheckedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnIsCheckedIn");
        final int _cursorIndexOfSafetyContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyContacts");
        final int _cursorIndexOfCairnMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnMessage");
        final int _cursorIndexOfCairnPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnPoints");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfExpectedReturnLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnLabel");
        final int _cursorIndexOfExpectedReturnDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnDate");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final int _cursorIndexOfTrackTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "trackTotal");
        final int _cursorIndexOfTrackActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "trackActivity");
        final int _cursorIndexOfLocalTrackState = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackState");
        // Maps each tripId to a list that the leg fetch will fill. Keys are added only if absent,
        // so two rows with the same tripId share one list and the leg query binds each id once.
        final ArrayMap<String, ArrayList<LegWithPoints>> _collectionLegs = new ArrayMap<String, ArrayList<LegWithPoints>>();
        while (_cursor.moveToNext()) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfTripId);
          ArrayList<LegWithPoints> _tmpLegsCollection = _collectionLegs.get(_tmpKey);
          if (_tmpLegsCollection == null) {
            _collectionLegs.put(_tmpKey, new ArrayList<LegWithPoints>());
          }
        }
        // Moves the cursor before its first row so the second loop's first moveToNext lands on row
        // 0; without this the second loop would find no rows left.
        _cursor.moveToPosition(-1);
        // Fills the lists in _collectionLegs in place; the map itself is not replaced, so the
        // lists taken from it below hold the fetched legs.
        __fetchRelationshipTrackLegAscomCyvodorCairnModelsLegWithPoints(_collectionLegs);
        // Presized to the row count; the first pass over the cursor does not change that count.
        final List<TripWithLegs> _result = new ArrayList<TripWithLegs>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final TripData _tmpTripData;
          // A TripData is built unless every one of the 22 columns is NULL, in which case the
          // embedded trip is null while the TripWithLegs is still made.
          if (_cursor.isNull(_cursorIndexOfTripId) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfEndDate) && _cursor.isNull(_cursorIndexOfTripName) && _cursor.isNull(_cursorIndexOfOwnerEmail) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfSimplePoints) && _cursor.isNull(_cursorIndexOfDestination) && _cursor.isNull(_cursorIndexOfCairnIsCheckedIn) && _cursor.isNull(_cursorIndexOfSafetyContacts) && _cursor.isNull(_cursorIndexOfCairnMessage) && _cursor.isNull(_cursorIndexOfCairnPoints) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfExpectedReturnLabel) && _cursor.isNull(_cursorIndexOfExpectedReturnDate) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfTrackTotal) && _cursor.isNull(_cursorIndexOfTrackActivity) && _cursor.isNull(_cursorIndexOfLocalTrackState)) {
            _tmpTripData = null;
          } else {
            final String _tmpTripId;
            _tmpTripId = _cursor.getString(_cursorIndexOfTripId);
            final Date _tmpStartDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStartDate = Converters.fromTimestamp(_tmp);
            final Date _tmpEndDate;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
            }
            _tmpEndDate = Converters.fromTimestamp(_tmp_1);
            final String _tmpTripName;
            _tmpTripName = _cursor.getString(_cursorIndexOfTripName);
            final String _tmpOwnerEmail;
            _tmpOwnerEmail = _cursor.getString(_cursorIndexOfOwnerEmail);
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final Date _tmpUpdatedAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = Converters.fromTimestamp(_tmp_3);
            final TripSimplePoints _tmpSimplePoints;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfSimplePoints);
            _tmpSimplePoints = Converters.toSimplePoints(_tmp_4);
            final String _tmpDestination;
            _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
            final Boolean _tmpCairnIsCheckedIn;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfCairnIsCheckedIn)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfCairnIsCheckedIn);
            }
            if (_tmp_5 == null) {
              _tmpCairnIsCheckedIn = null;
            } else {
              _tmpCairnIsCheckedIn = _tmp_5 != 0;
            }
            final List<CairnRecipient> _tmpSafetyContacts;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfSafetyContacts);
            _tmpSafetyContacts = Converters.toCairnRecipients(_tmp_6);
            final String _tmpCairnMessage;
            _tmpCairnMessage = _cursor.getString(_cursorIndexOfCairnMessage);
            final List<CairnPoint> _tmpCairnPoints;
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfCairnPoints);
            _tmpCairnPoints = Converters.toCairnPoints(_tmp_7);
            final Double _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null;
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            }
            final Double _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null;
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            }
            final String _tmpExpectedReturnLabel;
            _tmpExpectedReturnLabel = _cursor.getString(_cursorIndexOfExpectedReturnLabel);
            final Date _tmpExpectedReturnDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfExpectedReturnDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpectedReturnDate);
            }
            _tmpExpectedReturnDate = Converters.fromTimestamp(_tmp_8);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final TrackTotal _tmpTrackTotal;
            final String _tmp_9;
            _tmp_9 = _cursor.getString(_cursorIndexOfTrackTotal);
            _tmpTrackTotal = Converters.toTrackTotal(_tmp_9);
            final String _tmpTrackActivity;
            _tmpTrackActivity = _cursor.getString(_cursorIndexOfTrackActivity);
            final String _tmpLocalTrackState;
            _tmpLocalTrackState = _cursor.getString(_cursorIndexOfLocalTrackState);
            _tmpTripData = new TripData(_tmpTripId,_tmpStartDate,_tmpEndDate,_tmpTripName,_tmpOwnerEmail,_tmpDeleted,_tmpType,_tmpUpdatedAt,_tmpSimplePoints,_tmpDestination,_tmpCairnIsCheckedIn,_tmpSafetyContacts,_tmpCairnMessage,_tmpCairnPoints,_tmpLatitude,_tmpLongitude,_tmpExpectedReturnLabel,_tmpExpectedReturnDate,_tmpTimezone,_tmpTrackTotal,_tmpTrackActivity,_tmpLocalTrackState);
          }
          // Legs are found again by the row's tripId; a missing entry becomes an empty list, so
          // TripWithLegs never gets a null leg list.
          ArrayList<LegWithPoints> _tmpLegsCollection_1 = _collectionLegs.get(_cursor.getString(_cursorIndexOfTripId));
          if (_tmpLegsCollection_1 == null) {
            _tmpLegsCollection_1 = new ArrayList<LegWithPoints>();
          }
          _result.add(new TripWithLegs(_tmpTripData, _tmpLegsCollection_1));
        }
        // Marked successful only after every row and relation has been read; an exception earlier
        // skips it, and endTransaction then rolls back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Same three-step load as getLocalTracksWithLegs, limited to one tripId; returns null when that
  // trip does not exist or has a NULL local state.
  @Override
  public TripWithLegs getLocalTracksWithLegById(final String tripId) {
    // Both conditions must hold, so a trip with that id but a NULL localTrackState is not
    // returned.
    final String _sql = "SELECT * FROM TripData where localTrackState IS NOT NULL and tripId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (tripId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tripId);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
        final int _cursorIndexOfTripName = CursorUtil.getColumnIndexOrThrow(_cursor, "tripName");
        final int _cursorIndexOfOwnerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerEmail");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
        final int _cursorIndexOfSimplePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "simplePoints");
        final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
        final int _cursorIndexOfCairnIsCheckedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnIsCheckedIn");
        final int _cursorIndexOfSafetyContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyContacts");
        final int _cursorIndexOfCairnMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnMessage");
        final int _cursorIndexOfCairnPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnPoints");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfExpectedReturnLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnLabel");
        final int _cursorIndexOfExpectedReturnDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnDate");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final int _cursorIndexOfTrackTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "trackTotal");
        final int _cursorIndexOfTrackActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "trackActivity");
        final int _cursorIndexOfLocalTrackState = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackState");
        final ArrayMap<String, ArrayList<LegWithPoints>> _collectionLegs = new ArrayMap<String, ArrayList<LegWithPoints>>();
        // Only rows matching the id are collected, so at most one key is bound in the leg query
        // for a unique tripId.
        while (_cursor.moveToNext()) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfTripId);
          ArrayList<LegWithPoints> _tmpLegsCollection = _collectionLegs.get(_tmpKey);
          if (_tmpLegsCollection == null) {
            _collectionLegs.put(_tmpKey, new ArrayList<LegWithPoints>());
          }
        }
        _cursor.moveToPosition(-1);
        __fetchRelationshipTrackLegAscomCyvodorCairnModelsLegWithPoints(_collectionLegs);
        final TripWithLegs _result;
        // moveToFirst works after the rewind above and reads only the first matching row; any
        // further rows are ignored.
        if (_cursor.moveToFirst()) {
          final TripData _tmpTripData;
          if (_cursor.isNull(_cursorIndexOfTripId) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfEndDate) && _cursor.isNull(_cursorIndexOfTripName) && _cursor.isNull(_cursorIndexOfOwnerEmail) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfSimplePoints) && _cursor.isNull(_cursorIndexOfDestination) && _cursor.isNull(_cursorIndexOfCairnIsCheckedIn) && _cursor.isNull(_cursorIndexOfSafetyContacts) && _cursor.isNull(_cursorIndexOfCairnMessage) && _cursor.isNull(_cursorIndexOfCairnPoints) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfExpectedReturnLabel) && _cursor.isNull(_cursorIndexOfExpectedReturnDate) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfTrackTotal) && _cursor.isNull(_cursorIndexOfTrackActivity) && _cursor.isNull(_cursorIndexOfLocalTrackState)) {
            _tmpTripData = null;
          } else {
            final String _tmpTripId;
            _tmpTripId = _cursor.getString(_cursorIndexOfTripId);
            final Date _tmpStartDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStartDate = Converters.fromTimestamp(_tmp);
            final Date _tmpEndDate;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
            }
            _tmpEndDate = Converters.fromTimestamp(_tmp_1);
            final String _tmpTripName;
            _tmpTripName = _cursor.getString(_cursorIndexOfTripName);
            final String _tmpOwnerEmail;
            _tmpOwnerEmail = _cursor.getString(_cursorIndexOfOwnerEmail);
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final Date _tmpUpdatedAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = Converters.fromTimestamp(_tmp_3);
            final TripSimplePoints _tmpSimplePoints;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfSimplePoints);
            _tmpSimplePoints = Converters.toSimplePoints(_tmp_4);
            final String _tmpDestination;
            _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
            final Boolean _tmpCairnIsCheckedIn;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfCairnIsCheckedIn)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfCairnIsCheckedIn);
            }
            if (_tmp_5 == null) {
              _tmpCairnIsCheckedIn = null;
            } else {
              _tmpCairnIsCheckedIn = _tmp_5 != 0;
            }
            final List<CairnRecipient> _tmpSafetyContacts;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfSafetyContacts);
            _tmpSafetyContacts = Converters.toCairnRecipients(_tmp_6);
            final String _tmpCairnMessage;
            _tmpCairnMessage = _cursor.getString(_cursorIndexOfCairnMessage);
            final List<CairnPoint> _tmpCairnPoints;
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfCairnPoints);
            _tmpCairnPoints = Converters.toCairnPoints(_tmp_7);
            final Double _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null;
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            }
            final Double _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null;
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            }
            final String _tmpExpectedReturnLabel;
            _tmpExpectedReturnLabel = _cursor.getString(_cursorIndexOfExpectedReturnLabel);
            final Date _tmpExpectedReturnDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfExpectedReturnDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpectedReturnDate);
            }
            _tmpExpectedReturnDate = Converters.fromTimestamp(_tmp_8);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final TrackTotal _tmpTrackTotal;
            final String _tmp_9;
            _tmp_9 = _cursor.getString(_cursorIndexOfTrackTotal);
            _tmpTrackTotal = Converters.toTrackTotal(_tmp_9);
            final String _tmpTrackActivity;
            _tmpTrackActivity = _cursor.getString(_cursorIndexOfTrackActivity);
            final String _tmpLocalTrackState;
            _tmpLocalTrackState = _cursor.getString(_cursorIndexOfLocalTrackState);
            _tmpTripData = new TripData(_tmpTripId,_tmpStartDate,_tmpEndDate,_tmpTripName,_tmpOwnerEmail,_tmpDeleted,_tmpType,_tmpUpdatedAt,_tmpSimplePoints,_tmpDestination,_tmpCairnIsCheckedIn,_tmpSafetyContacts,_tmpCairnMessage,_tmpCairnPoints,_tmpLatitude,_tmpLongitude,_tmpExpectedReturnLabel,_tmpExpectedReturnDate,_tmpTimezone,_tmpTrackTotal,_tmpTrackActivity,_tmpLocalTrackState);
          }
          // Same fallback as the list version: no legs gives an empty list, not null.
          ArrayList<LegWithPoints> _tmpLegsCollection_1 = _collectionLegs.get(_cursor.getString(_cursorIndexOfTripId));
          if (_tmpLegsCollection_1 == null) {
            _tmpLegsCollection_1 = new ArrayList<LegWithPoints>();
          }
          _result = new TripWithLegs(_tmpTripData, _tmpLegsCollection_1);
        } else {
          _result = null;
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the trip whose localTrackState is 'local.active', with its legs and points, or null
  // when there is none.
  @Override
  public TripWithLegs getActiveTrack() {
    // limit 1 with no ORDER BY means that if more than one row has this state, SQLite picks which
    // one is returned. The legs are still fetched for every matching row, since the key pass reads
    // the whole cursor.
    final String _sql = "SELECT * FROM TripData where localTrackState IS 'local.active' limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
        final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
        final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "endDate");
        final int _cursorIndexOfTripName = CursorUtil.getColumnIndexOrThrow(_cursor, "tripName");
        final int _cursorIndexOfOwnerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerEmail");
        final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
        final int _cursorIndexOfSimplePoints = CursorUtil.getColumnIndexOrThrow(_cursor, "simplePoints");
        final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
        final int _cursorIndexOfCairnIsCheckedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnIsCheckedIn");
        final int _cursorIndexOfSafetyContacts = CursorUtil.getColumnIndexOrThrow(_cursor, "safetyContacts");
        final int _cursorIndexOfCairnMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnMessage");
        final int _cursorIndexOfCairnPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "cairnPoints");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfExpectedReturnLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnLabel");
        final int _cursorIndexOfExpectedReturnDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedReturnDate");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final int _cursorIndexOfTrackTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "trackTotal");
        final int _cursorIndexOfTrackActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "trackActivity");
        final int _cursorIndexOfLocalTrackState = CursorUtil.getColumnIndexOrThrow(_cursor, "localTrackState");
        // Keys from all matching rows go into this map, even though only the first row is turned
        // into a result below.
        final ArrayMap<String, ArrayList<LegWithPoints>> _collectionLegs = new ArrayMap<String, ArrayList<LegWithPoints>>();
        while (_cursor.moveToNext()) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfTripId);
          ArrayList<LegWithPoints> _tmpLegsCollection = _collectionLegs.get(_tmpKey);
          if (_tmpLegsCollection == null) {
            _collectionLegs.put(_tmpKey, new ArrayList<LegWithPoints>());
          }
        }
        // Rewinding here keeps the following moveToFirst consistent with the first pass, which
        // left the cursor after its last row.
        _cursor.moveToPosition(-1);
        __fetchRelationshipTrackLegAscomCyvodorCairnModelsLegWithPoints(_collectionLegs);
        final TripWithLegs _result;
        if (_cursor.moveToFirst()) {
          final TripData _tmpTripData;
          if (_cursor.isNull(_cursorIndexOfTripId) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfEndDate) && _cursor.isNull(_cursorIndexOfTripName) && _cursor.isNull(_cursorIndexOfOwnerEmail) && _cursor.isNull(_cursorIndexOfDeleted) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfSimplePoints) && _cursor.isNull(_cursorIndexOfDestination) && _cursor.isNull(_cursorIndexOfCairnIsCheckedIn) && _cursor.isNull(_cursorIndexOfSafetyContacts) && _cursor.isNull(_cursorIndexOfCairnMessage) && _cursor.isNull(_cursorIndexOfCairnPoints) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfExpectedReturnLabel) && _cursor.isNull(_cursorIndexOfExpectedReturnDate) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfTrackTotal) && _cursor.isNull(_cursorIndexOfTrackActivity) && _cursor.isNull(_cursorIndexOfLocalTrackState)) {
            _tmpTripData = null;
          } else {
            final String _tmpTripId;
            _tmpTripId = _cursor.getString(_cursorIndexOfTripId);
            final Date _tmpStartDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStartDate = Converters.fromTimestamp(_tmp);
            final Date _tmpEndDate;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfEndDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
            }
            _tmpEndDate = Converters.fromTimestamp(_tmp_1);
            final String _tmpTripName;
            _tmpTripName = _cursor.getString(_cursorIndexOfTripName);
            final String _tmpOwnerEmail;
            _tmpOwnerEmail = _cursor.getString(_cursorIndexOfOwnerEmail);
            final boolean _tmpDeleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_2 != 0;
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final Date _tmpUpdatedAt;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = Converters.fromTimestamp(_tmp_3);
            final TripSimplePoints _tmpSimplePoints;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfSimplePoints);
            _tmpSimplePoints = Converters.toSimplePoints(_tmp_4);
            final String _tmpDestination;
            _tmpDestination = _cursor.getString(_cursorIndexOfDestination);
            final Boolean _tmpCairnIsCheckedIn;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfCairnIsCheckedIn)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfCairnIsCheckedIn);
            }
            if (_tmp_5 == null) {
              _tmpCairnIsCheckedIn = null;
            } else {
              _tmpCairnIsCheckedIn = _tmp_5 != 0;
            }
            final List<CairnRecipient> _tmpSafetyContacts;
            final String _tmp_6;
            _tmp_6 = _cursor.getString(_cursorIndexOfSafetyContacts);
            _tmpSafetyContacts = Converters.toCairnRecipients(_tmp_6);
            final String _tmpCairnMessage;
            _tmpCairnMessage = _cursor.getString(_cursorIndexOfCairnMessage);
            final List<CairnPoint> _tmpCairnPoints;
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfCairnPoints);
            _tmpCairnPoints = Converters.toCairnPoints(_tmp_7);
            final Double _tmpLatitude;
            if (_cursor.isNull(_cursorIndexOfLatitude)) {
              _tmpLatitude = null;
            } else {
              _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            }
            final Double _tmpLongitude;
            if (_cursor.isNull(_cursorIndexOfLongitude)) {
              _tmpLongitude = null;
            } else {
              _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            }
            final String _tmpExpectedReturnLabel;
            _tmpExpectedReturnLabel = _cursor.getString(_cursorIndexOfExpectedReturnLabel);
            final Date _tmpExpectedReturnDate;
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfExpectedReturnDate)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getLong(_cursorIndexOfExpectedReturnDate);
            }
            _tmpExpectedReturnDate = Converters.fromTimestamp(_tmp_8);
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final TrackTotal _tmpTrackTotal;
            final String _tmp_9;
            _tmp_9 = _cursor.getString(_cursorIndexOfTrackTotal);
            _tmpTrackTotal = Converters.toTrackTotal(_tmp_9);
            final String _tmpTrackActivity;
            _tmpTrackActivity = _cursor.getString(_cursorIndexOfTrackActivity);
            final String _tmpLocalTrackState;
            _tmpLocalTrackState = _cursor.getString(_cursorIndexOfLocalTrackState);
            _tmpTripData = new TripData(_tmpTripId,_tmpStartDate,_tmpEndDate,_tmpTripName,_tmpOwnerEmail,_tmpDeleted,_tmpType,_tmpUpdatedAt,_tmpSimplePoints,_tmpDestination,_tmpCairnIsCheckedIn,_tmpSafetyContacts,_tmpCairnMessage,_tmpCairnPoints,_tmpLatitude,_tmpLongitude,_tmpExpectedReturnLabel,_tmpExpectedReturnDate,_tmpTimezone,_tmpTrackTotal,_tmpTrackActivity,_tmpLocalTrackState);
          }
          // The legs attached are those for the first row's tripId, the same row the TripData came
          // from.
          ArrayList<LegWithPoints> _tmpLegsCollection_1 = _collectionLegs.get(_cursor.getString(_cursorIndexOfTripId));
          if (_tmpLegsCollection_1 == null) {
            _tmpLegsCollection_1 = new ArrayList<LegWithPoints>();
          }
          _result = new TripWithLegs(_tmpTripData, _tmpLegsCollection_1);
        } else {
          _result = null;
        }
        // Reached on both the found and not-found paths, so a missing active track still ends the
        // transaction normally.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Fills each list in _map with the TrackLegPoint rows whose legId equals that list's key. The
  // lists are filled in place, so callers read the results through their own references to them.
  private void __fetchRelationshipTrackLegPointAscomCyvodorCairnModelsTrackLegPoint(
      final LongSparseArray<ArrayList<TrackLegPoint>> _map) {
    // An empty map returns before any SQL is built, so no query is run for legs that have no ids.
    if (_map.isEmpty()) {
      return;
    }
    // Split into chunks that fit the SQLite bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // When there are more keys than Room's bind limit, they are copied in index order into
      // chunks of at most that size, and each chunk is fetched by a recursive call. With a limit
      // of N and 2N+3 keys, this makes three calls, with N, N and 3 keys. The chunks hold the same
      // list objects as _map, so the points reach the original lists.
      LongSparseArray<ArrayList<TrackLegPoint>> _tmpInnerMap = new LongSparseArray<ArrayList<TrackLegPoint>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A chunk is sent as soon as it reaches the limit, and a new empty chunk replaces it.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipTrackLegPointAscomCyvodorCairnModelsTrackLegPoint(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<TrackLegPoint>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk; when the key count is an exact multiple of the limit,
      // _tmpIndex is 0 here and nothing more is sent.
      if (_tmpIndex > 0) {
        __fetchRelationshipTrackLegPointAscomCyvodorCairnModelsTrackLegPoint(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the point columns by name; the IN list gets one placeholder per leg id.
    _stringBuilder.append("SELECT `legId`,`latitude`,`longitude`,`elevation`,`time`,`accuracy`,`verticalAccuracy`,`id` FROM `TrackLegPoint` WHERE `legId` IN (");
    final int _inputSize = _map.size();
    // Appends _inputSize comma-separated placeholders, so the placeholder count always equals the
    // number of keys bound below.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the keys in LongSparseArray index order, which is ascending key order; the result rows
    // are matched back by legId, not by position.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing; when legId is absent no row can be matched,
      // so the lists are left empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "legId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfLegId_1 = CursorUtil.getColumnIndex(_cursor, "legId");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndex(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndex(_cursor, "longitude");
      final int _cursorIndexOfElevation = CursorUtil.getColumnIndex(_cursor, "elevation");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndex(_cursor, "time");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndex(_cursor, "accuracy");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndex(_cursor, "verticalAccuracy");
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      while(_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Rows are matched to lists by legId; a row whose legId is not in this map is skipped.
        final ArrayList<TrackLegPoint> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final TrackLegPoint _item_1;
          final long _tmpLegId;
          // Each column absent from the cursor falls back to 0, 0.0 or null. Because the SELECT
          // names every one of these columns, the fallbacks apply only when a column is absent
          // from the result.
          if (_cursorIndexOfLegId_1 == -1) {
            _tmpLegId = 0;
          } else {
            _tmpLegId = _cursor.getLong(_cursorIndexOfLegId_1);
          }
          final double _tmpLatitude;
          if (_cursorIndexOfLatitude == -1) {
            _tmpLatitude = 0.0;
          } else {
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
          }
          final double _tmpLongitude;
          if (_cursorIndexOfLongitude == -1) {
            _tmpLongitude = 0.0;
          } else {
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
          }
          final double _tmpElevation;
          if (_cursorIndexOfElevation == -1) {
            _tmpElevation = 0.0;
          } else {
            _tmpElevation = _cursor.getDouble(_cursorIndexOfElevation);
          }
          // time uses DateConverter, not the Converters class that the TripData columns use, and a
          // NULL time stays null.
          final Date _tmpTime;
          if (_cursorIndexOfTime == -1) {
            _tmpTime = null;
          } else {
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfTime);
            }
            _tmpTime = DateConverter.fromTimestamp(_tmp);
          }
          final double _tmpAccuracy;
          if (_cursorIndexOfAccuracy == -1) {
            _tmpAccuracy = 0.0;
          } else {
            _tmpAccuracy = _cursor.getDouble(_cursorIndexOfAccuracy);
          }
          final double _tmpVerticalAccuracy;
          if (_cursorIndexOfVerticalAccuracy == -1) {
            _tmpVerticalAccuracy = 0.0;
          } else {
            _tmpVerticalAccuracy = _cursor.getDouble(_cursorIndexOfVerticalAccuracy);
          }
          final long _tmpId;
          if (_cursorIndexOfId == -1) {
            _tmpId = 0;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          _item_1 = new TrackLegPoint(_tmpLegId,_tmpLatitude,_tmpLongitude,_tmpElevation,_tmpTime,_tmpAccuracy,_tmpVerticalAccuracy,_tmpId);
          // Points are appended in cursor order; the query has no ORDER BY, so the order within a
          // leg is whatever SQLite returns.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each list in _map, keyed by tripId, with that trip's TrackLeg rows, each paired with its
  // points. It fetches the legs for a batch of trip ids, then makes one points fetch for all of
  // those legs before building any LegWithPoints.
  private void __fetchRelationshipTrackLegAscomCyvodorCairnModelsLegWithPoints(
      final ArrayMap<String, ArrayList<LegWithPoints>> _map) {
    // The key set is read once and used both for the placeholder count and for the bind loop, so
    // the two always agree.
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Split into chunks that fit the SQLite bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Same chunking as the point fetch: keys and their lists are copied into chunks no larger
      // than the bind limit, and each chunk is sent through a recursive call that fills the shared
      // lists.
      ArrayMap<String, ArrayList<LegWithPoints>> _tmpInnerMap = new ArrayMap<String, ArrayList<LegWithPoints>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipTrackLegAscomCyvodorCairnModelsLegWithPoints(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<LegWithPoints>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipTrackLegAscomCyvodorCairnModelsLegWithPoints(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the leg columns by name, with one placeholder per trip id.
    _stringBuilder.append("SELECT `tripId`,`start`,`end`,`id` FROM `TrackLeg` WHERE `tripId` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null tripId key binds NULL; IN never matches NULL, so such a key gets no legs and keeps
    // its empty list.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The cursor is read twice: once to collect leg ids and once to build the legs, with a rewind
    // between the two passes.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "tripId");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfTripId_1 = CursorUtil.getColumnIndex(_cursor, "tripId");
      final int _cursorIndexOfStart = CursorUtil.getColumnIndex(_cursor, "start");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndex(_cursor, "end");
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      // Collects each distinct leg id with an empty point list, so that one point query, chunked
      // if needed, covers every leg in this batch.
      final androidx.collection.LongSparseArray<ArrayList<TrackLegPoint>> _collectionpoints = new androidx.collection.LongSparseArray<ArrayList<TrackLegPoint>>();
      while (_cursor.moveToNext()) {
        // The leg id is read with getLong without a -1 check, so this first pass relies on the id
        // column being present in the selected columns.
        final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
        ArrayList<TrackLegPoint> _tmpIgnored = _collectionpoints.get(_tmpKey);
        if (_tmpIgnored == null) {
          _collectionpoints.put(_tmpKey, new ArrayList<TrackLegPoint>());
        }
      }
      // Rewinds so the building loop below starts again from the first leg row.
      _cursor.moveToPosition(-1);
      // Must run before the building loop: each LegWithPoints takes its point list from
      // _collectionpoints, and those lists are filled only by this call.
      __fetchRelationshipTrackLegPointAscomCyvodorCairnModelsTrackLegPoint(_collectionpoints);
      while(_cursor.moveToNext()) {
        final String _tmpKey_1;
        _tmpKey_1 = _cursor.getString(_itemKeyIndex);
        // The leg's own tripId finds the list in _map to add to; a row whose tripId has no entry
        // is skipped.
        final ArrayList<LegWithPoints> _tmpRelation = _map.get(_tmpKey_1);
        if (_tmpRelation != null) {
          final LegWithPoints _item_1;
          final TrackLeg _tmpTrackLeg;
          // The TrackLeg is built when at least one of its four columns is present and non-null;
          // otherwise the leg is null, but a LegWithPoints is still added with its point list.
          if ((_cursorIndexOfTripId_1 != -1 && !_cursor.isNull(_cursorIndexOfTripId_1))
              || (_cursorIndexOfStart != -1 && !_cursor.isNull(_cursorIndexOfStart))
              || (_cursorIndexOfEnd != -1 && !_cursor.isNull(_cursorIndexOfEnd))
              || (_cursorIndexOfId != -1 && !_cursor.isNull(_cursorIndexOfId))) {
            final String _tmpTripId;
            if (_cursorIndexOfTripId_1 == -1) {
              _tmpTripId = null;
            } else {
              _tmpTripId = _cursor.getString(_cursorIndexOfTripId_1);
            }
            final Date _tmpStart;
            if (_cursorIndexOfStart == -1) {
              _tmpStart = null;
            } else {
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfStart)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfStart);
              }
              _tmpStart = DateConverter.fromTimestamp(_tmp);
            }
            final Date _tmpEnd;
            if (_cursorIndexOfEnd == -1) {
              _tmpEnd = null;
            } else {
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfEnd)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfEnd);
              }
              _tmpEnd = DateConverter.fromTimestamp(_tmp_1);
            }
            // A missing id column gives 0 here, while a present id is read as stored.
            final long _tmpId;
            if (_cursorIndexOfId == -1) {
              _tmpId = 0;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            _tmpTrackLeg = new TrackLeg(_tmpTripId,_tmpStart,_tmpEnd,_tmpId);
          } else {
            _tmpTrackLeg = null;
          }
          ArrayList<TrackLegPoint> _tmpPointsCollection = null;
          final long _tmpKey_2;
          // Points are looked up by the leg's id; a leg with no points gets a new empty list, so
          // LegWithPoints never holds a null list.
          _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
          _tmpPointsCollection = _collectionpoints.get(_tmpKey_2);
          if (_tmpPointsCollection == null) {
            _tmpPointsCollection = new ArrayList<TrackLegPoint>();
          }
          _item_1 = new LegWithPoints(_tmpTrackLeg,_tmpPointsCollection);
          // Legs are appended in cursor order to the list shared with the caller's map, so the
          // caller sees them without any copy being returned.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
