/*
 * Builds a catalog of phone numbers from a WhatsApp SQLite database opened read-only, probing the
 * schema at run time so that several table layouts can be read. The extractor first builds a
 * LID-to-phone map, then gathers numbers from direct chats and other JID sources, then fills group
 * and label records, and turns those records into sorted source lists plus diagnostics. Every
 * query goes through tableExists, columnMap and firstColumn to find real column names, and q to
 * quote them. Long loops call the caller's checkCancelled hook every 100 or 250 rows, and a
 * CancellationException is always rethrown instead of swallowed.
 */
package cloud.telsara.extractor.processing

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.CancellationException

/**
 * Stateless singleton: all working state lives in locals and maps passed between the private
 * collectors during one extractCatalog call.
 */
object WhatsAppDatabaseExtractor {

    /**
     * Opens the file, runs every collector in a fixed order against shared maps and sets, then
     * builds the catalog; the database is closed on every path, including failures and
     * cancellation.
     */
    fun extractCatalog(
        databaseFile: File,
        checkCancelled: () -> Unit = {}
    ): WhatsAppExtractionCatalog {
        // Checking before opening lets a cancelled job stop without touching the file.
        checkCancelled()
        // Read-only mode, so no collector can change the source file; a file that cannot be opened
        // becomes an INVALID_DATABASE error instead of a raw SQLite exception.
        val db = try {
            SQLiteDatabase.openDatabase(
                databaseFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        } catch (e: Exception) {
            // The cause is kept so the underlying SQLite error stays visible to whoever handles
            // this error code.
            throw ExtractionException(
                "تعذر فتح قاعدة بيانات واتساب.",
                ExtractionErrorCode.INVALID_DATABASE,
                e
            )
        }

        return try {
            // SQLite query_only rejects any write statement on this connection, adding a second
            // guard on top of the read-only open mode.
            db.execSQL("PRAGMA query_only = ON")
            // Puts SQLite temporary tables and indices in files instead of memory, which matters
            // for the many SELECT DISTINCT and join queries below.
            db.execSQL("PRAGMA temp_store = FILE")
            // A negative cache_size is read by SQLite as a size in KiB, so this sets a page cache
            // of about 20000 KiB instead of a page count.
            db.execSQL("PRAGMA cache_size = -20000")

            // sortedSetOf gives TreeSets, so both number sets come out in lexicographic order and
            // repeated numbers collapse into one entry.
            val directNumbers = sortedSetOf<String>()
            val allNumbers = sortedSetOf<String>()

            // Keyed by group JID and label id; TreeMap keeps iteration order fixed from one run to
            // the next.
            val groups = TreeMap<String, MutableGroup>()
            val labels = TreeMap<String, MutableLabel>()
            // Must run before the group and label collectors, which both take this map to turn
            // @lid identities into phone numbers.
            val lidToPhone = collectLidMappings(db, checkCancelled)

            // Direct numbers are copied into allNumbers before the broad scan so that
            // directNumbers keeps only chat-derived numbers while allNumbers becomes the superset.
            collectDirectChats(db, directNumbers, checkCancelled)
            allNumbers.addAll(directNumbers)
            collectBroadNumbers(db, allNumbers, checkCancelled)

            // Group and label numbers are merged into allNumbers after each pass, so the full set
            // also holds numbers seen only as group members or label members.
            collectGroups(db, groups, lidToPhone, checkCancelled)
            groups.values.forEach { group -> allNumbers.addAll(group.numbers) }

            // Numbers from labels that are later dropped as system labels still stay in
            // allNumbers, because the merge happens before any label filtering.
            collectLabels(db, labels, lidToPhone, checkCancelled)
            labels.values.forEach { label -> allNumbers.addAll(label.numbers) }

            // Groups with neither resolved numbers nor any identity are dropped. Sorting is by
            // lower-cased display name with the key breaking ties. totalMemberIdentities prefers
            // the roster count and falls back to every identity seen, then is raised to at least
            // the resolved count: roster 0, identities 3, numbers 5 gives 5. The unresolved count
            // uses the same roster-first fallback.
            val groupSources = groups.values
                .filter { it.numbers.isNotEmpty() || it.memberIdentities.isNotEmpty() }
                .sortedWith(compareBy({ it.displayName().lowercase(Locale.ROOT) }, { it.key }))
                .map { group ->
                    WhatsAppGroupSource(
                        key = group.key,
                        name = group.displayName(),
                        numbers = group.numbers.toSortedSet(),
                        totalMemberIdentities = (group.rosterIdentities.size
                            .takeIf { it > 0 }
                            ?: group.memberIdentities.size)
                            .coerceAtLeast(group.numbers.size),
                        unresolvedMemberIdentities = group.unresolvedRosterIdentities.size
                            .takeIf { it > 0 }
                            ?: group.unresolvedIdentities.size
                    )
                }

            // Counts labels that ended with no resolved number, whatever their name; this count
            // feeds labelsWithoutPhoneNumbers below.
            val systemLabelNumbers = labels.values.count { label ->
                label.numbers.isEmpty()
            }

            // Counts labels that do have numbers but whose name marks them as system labels;
            // exactly these are filtered out of labelSources next.
            val systemLabelCount = labels.values.count { label ->
                label.numbers.isNotEmpty() && isSystemLabel(label.displayName())
            }

            // Only labels with at least one number and a non-system name become sources, sorted
            // like groups by lower-cased name and then key.
            val labelSources = labels.values
                .filter { it.numbers.isNotEmpty() }
                .filterNot { isSystemLabel(it.displayName()) }
                .sortedWith(compareBy({ it.displayName().lowercase(Locale.ROOT) }, { it.key }))
                .map { label ->
                    WhatsAppLabelSource(
                        key = label.key,
                        name = label.displayName(),
                        numbers = label.numbers.toSortedSet()
                    )
                }

            // Same roster-first fallback as totalMemberIdentities but without the lower bound from
            // resolved numbers: a group with roster 4 counts 4, and one with roster 0 and 2
            // identities counts 2.
            val totalRosterIdentities = groups.values.sumOf { group ->
                group.rosterIdentities.size
                    .takeIf { it > 0 }
                    ?: group.memberIdentities.size
            }

            // schemaNotes runs one more set of schema queries while the database is still open, so
            // it must stay inside this try block, ahead of the close in finally.
            val diagnostics = WhatsAppExtractionDiagnostics(
                totalGroupRosterIdentities = totalRosterIdentities,
                resolvedGroupNumbers = groups.values.sumOf { it.numbers.size },
                unresolvedGroupRosterIdentities = groups.values.sumOf { group ->
                    group.unresolvedRosterIdentities.size
                        .takeIf { it > 0 }
                        ?: group.unresolvedIdentities.size
                },
                mappingCandidates = lidToPhone.size,
                labelsWithoutPhoneNumbers = systemLabelNumbers,
                systemLabelCount = systemLabelCount,
                schemaNotes = buildSchemaDiagnostics(db)
            )

            // The same TreeSet instances built above are passed in, so both number lists reach the
            // catalog already sorted.
            WhatsAppExtractionCatalog(
                allNumbers = allNumbers,
                directNumbers = directNumbers,
                groupSources = groupSources,
                labelSources = labelSources,
                diagnostics = diagnostics
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown unchanged so callers can tell it apart from a failed
            // extraction.
            throw cancelled
        } catch (extractionError: ExtractionException) {
            // Errors already carrying an extraction code pass through without being wrapped a
            // second time.
            throw extractionError
        } catch (e: Exception) {
            // Any other failure, such as a query that is not guarded by runCatching, is reported
            // as EXTRACTION_FAILED with the original cause attached.
            throw ExtractionException(
                "تعذر استخراج بيانات الأرقام من قاعدة واتساب.",
                ExtractionErrorCode.EXTRACTION_FAILED,
                e
            )
        } finally {
            // Runs after the return value is built and after any rethrow, so the connection never
            // outlives this call.
            db.close()
        }
    }

    /**
     * Convenience wrapper for callers that only need the merged number set and not the group,
     * label or diagnostic detail.
     */
    fun extract(databaseFile: File, checkCancelled: () -> Unit = {}): Set<String> {
        return extractCatalog(databaseFile, checkCancelled).allNumbers
    }

    /**
     * Gathers numbers from one-to-one chat sources in up to three layouts; each block runs only if
     * its table and columns exist, and any that apply add to the same output set.
     */
    private fun collectDirectChats(
        db: SQLiteDatabase,
        output: MutableSet<String>,
        checkCancelled: () -> Unit
    ) {
        // Newer layout: chat rows point to jid rows by row id, and the jid raw string plus its
        // optional user column give the normalizer two inputs per chat.
        if (tableExists(db, "jid") && tableExists(db, "chat")) {
            val jid = columnMap(db, "jid")
            val chat = columnMap(db, "chat")
            val idCol = jid["_id"]
            val rawCol = jid["raw_string"]
            val userCol = jid["user"]
            val chatJidCol = chat["jid_row_id"]
            // The user column is optional; without it the query selects a literal NULL so the
            // cursor still has two columns in the order consumeNumbers expects.
            if (idCol != null && rawCol != null && chatJidCol != null) {
                val userExpr = userCol?.let { "j.${q(it)}" } ?: "NULL"
                consumeNumbers(
                    db,
                    "SELECT j.${q(rawCol)}, $userExpr FROM ${q("chat")} c " +
                        "JOIN ${q("jid")} j ON j.${q(idCol)} = c.${q(chatJidCol)} " +
                        "WHERE j.${q(rawCol)} IS NOT NULL",
                    output,
                    checkCancelled
                )
            }
        }

        // Older layout that stores the remote JID string directly on each message row; there is no
        // second input, so NULL fills the column.
        if (tableExists(db, "messages")) {
            val msg = columnMap(db, "messages")
            val remoteJid = msg["key_remote_jid"]
            if (remoteJid != null) {
                consumeNumbers(
                    db,
                    "SELECT DISTINCT ${q(remoteJid)}, NULL FROM ${q("messages")} " +
                        "WHERE ${q(remoteJid)} IS NOT NULL",
                    output,
                    checkCancelled
                )
            }
        }

        // chat_view may be a view; tableExists matches both tables and views, so this also reads
        // view-backed schemas.
        if (tableExists(db, "chat_view")) {
            val view = columnMap(db, "chat_view")
            val rawJid = view["raw_string_jid"]
            if (rawJid != null) {
                consumeNumbers(
                    db,
                    "SELECT DISTINCT ${q(rawJid)}, NULL FROM ${q("chat_view")} " +
                        "WHERE ${q(rawJid)} IS NOT NULL",
                    output,
                    checkCancelled
                )
            }
        }
    }

    /**
     * Wider scan that adds every JID known to the database, message senders, call log peers and
     * legacy participant strings, whether or not a chat exists for them.
     */
    private fun collectBroadNumbers(
        db: SQLiteDatabase,
        output: MutableSet<String>,
        checkCancelled: () -> Unit
    ) {
        // Every non-null raw string in jid is offered to the normalizer, which decides which ones
        // become numbers.
        if (tableExists(db, "jid")) {
            val jid = columnMap(db, "jid")
            val rawCol = jid["raw_string"]
            val userCol = jid["user"]
            if (rawCol != null) {
                // Unqualified column here because the query reads jid alone without an alias,
                // unlike the joined queries below.
                val userExpr = userCol?.let { q(it) } ?: "NULL"
                consumeNumbers(
                    db,
                    "SELECT DISTINCT ${q(rawCol)}, $userExpr FROM ${q("jid")} " +
                        "WHERE ${q(rawCol)} IS NOT NULL",
                    output,
                    checkCancelled
                )
            }

            // Sender and call queries both need jid._id to join on; rawCol is checked again inside
            // since the first block may have been skipped.
            val idCol = jid["_id"]
            if (idCol != null && tableExists(db, "message")) {
                val msg = columnMap(db, "message")
                val senderCol = msg["sender_jid_row_id"]
                if (senderCol != null && rawCol != null) {
                    val userExpr = userCol?.let { "j.${q(it)}" } ?: "NULL"
                    consumeNumbers(
                        db,
                        "SELECT DISTINCT j.${q(rawCol)}, $userExpr FROM ${q("message")} m " +
                            "JOIN ${q("jid")} j ON j.${q(idCol)} = m.${q(senderCol)} " +
                            "WHERE m.${q(senderCol)} IS NOT NULL AND j.${q(rawCol)} IS NOT NULL",
                        output,
                        checkCancelled
                    )
                }
            }

            // Call log peers are resolved through the same jid join, using the call row's
            // jid_row_id.
            if (idCol != null && tableExists(db, "call_log")) {
                val call = columnMap(db, "call_log")
                val jidRowCol = call["jid_row_id"]
                if (jidRowCol != null && rawCol != null) {
                    val userExpr = userCol?.let { "j.${q(it)}" } ?: "NULL"
                    consumeNumbers(
                        db,
                        "SELECT DISTINCT j.${q(rawCol)}, $userExpr FROM ${q("call_log")} cl " +
                            "JOIN ${q("jid")} j ON j.${q(idCol)} = cl.${q(jidRowCol)} " +
                            "WHERE j.${q(rawCol)} IS NOT NULL",
                        output,
                        checkCancelled
                    )
                }
            }
        }

        // Legacy messages keep group-message senders as strings in remote_resource; these go
        // through the normalizer like any other JID.
        if (tableExists(db, "messages")) {
            val msg = columnMap(db, "messages")
            val remoteResource = msg["remote_resource"]
            if (remoteResource != null) {
                consumeNumbers(
                    db,
                    "SELECT DISTINCT ${q(remoteResource)}, NULL FROM ${q("messages")} " +
                        "WHERE ${q(remoteResource)} IS NOT NULL",
                    output,
                    checkCancelled
                )
            }
        }
    }

    private fun collectLidMappings(
        db: SQLiteDatabase,
        checkCancelled: () -> Unit
    ): Map<String, String> {
        // Returned as a plain map and only read afterwards by the group and label consumers.
        val output = mutableMapOf<String, String>()
        // Read once up front; the loop below visits every table and view in this set.
        val tables = tableNames(db)

        // jid columns are looked up once because both the jid_map join and the row-id join
        // strategy below need them.
        val jidColumns = if (tableExists(db, "jid")) columnMap(db, "jid") else emptyMap()
        val jidId = jidColumns["_id"]
        val jidRaw = jidColumns["raw_string"]

        // jid_map links two jid rows by id; both sides are joined back to jid to get raw strings.
        if (jidId != null && jidRaw != null && tableExists(db, "jid_map")) {
            val map = columnMap(db, "jid_map")
            val lidRow = map["lid_row_id"]
            val pnRow = map["jid_row_id"]
            // Matching LID and phone columns would map a JID to itself, so that case is skipped.
            if (lidRow != null && pnRow != null && lidRow != pnRow) {
                // runCatching keeps one bad query from aborting the scan; onFailure rethrows only
                // cancellation, and other failures leave whatever was already stored.
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT l.${q(jidRaw)}, p.${q(jidRaw)} " +
                            "FROM ${q("jid_map")} jm " +
                            "JOIN ${q("jid")} l ON l.${q(jidId)} = jm.${q(lidRow)} " +
                            "JOIN ${q("jid")} p ON p.${q(jidId)} = jm.${q(pnRow)} " +
                            "WHERE jm.${q(lidRow)} IS NOT NULL " +
                            "AND jm.${q(pnRow)} IS NOT NULL",
                        null
                    ).use { cursor ->
                        var processed = 0
                        while (cursor.moveToNext()) {
                            // processed++ is read before it increments, so the hook runs on the
                            // first row and then after every 250 more.
                            if (processed++ % 250 == 0) checkCancelled()
                            // Both orders are tried. normalizePhoneJid rejects values ending in
                            // @lid, so for a row whose first column is a @lid JID only the first
                            // call can store an entry; the second covers rows whose columns hold
                            // the two roles the other way round.
                            putLidMapping(output, cursor.stringOrNull(0), cursor.stringOrNull(1))
                            putLidMapping(output, cursor.stringOrNull(1), cursor.stringOrNull(0))
                        }
                    }
                }.onFailure { if (it is CancellationException) throw it }
            }
        }

        // Each table is checked for two shapes: LID and phone values held as text, or both held as
        // row ids into jid.
        tables.forEach { table ->
            checkCancelled()
            val columns = columnMap(db, table)

            // firstColumn picks the first name in this list that the table has, matching
            // case-insensitively and returning the real spelling.
            val lidColumn = columns.firstColumn(
                "lid",
                "lid_jid",
                "lid_raw_string",
                "participant_lid",
                "sender_lid",
                "user_lid"
            )
            // Candidate names for a phone-side column; the first match wins, in the order given.
            val phoneColumn = columns.firstColumn(
                "pn",
                "phone",
                "phone_number",
                "phone_jid",
                "pn_jid",
                "participant_phone",
                "participant_pn",
                "sender_phone",
                "sender_pn"
            )
            // Text columns are read directly and passed through putLidMapping, which drops any
            // pair where either side fails to normalize.
            if (lidColumn != null && phoneColumn != null && lidColumn != phoneColumn) {
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT ${q(lidColumn)}, ${q(phoneColumn)} FROM ${q(table)} " +
                            "WHERE ${q(lidColumn)} IS NOT NULL AND ${q(phoneColumn)} IS NOT NULL",
                        null
                    ).use { cursor ->
                        var processed = 0
                        while (cursor.moveToNext()) {
                            if (processed++ % 250 == 0) checkCancelled()
                            putLidMapping(output, cursor.stringOrNull(0), cursor.stringOrNull(1))
                        }
                    }
                }.onFailure { if (it is CancellationException) throw it }
            }

            // The row-id shape is only possible when jid has both _id and raw_string to resolve
            // ids against.
            if (jidId != null && jidRaw != null) {
                val lidRowCol = columns.firstColumn(
                    "lid_jid_row_id",
                    "lid_row_id",
                    "participant_lid_jid_row_id",
                    "sender_lid_jid_row_id"
                )
                val pnRowCol = columns.firstColumn(
                    "pn_jid_row_id",
                    "phone_jid_row_id",
                    "phone_number_jid_row_id",
                    "participant_phone_jid_row_id",
                    "participant_pn_jid_row_id",
                    "sender_phone_jid_row_id"
                )
                // Distinct columns are required so the two joins on jid can resolve to different
                // rows.
                if (lidRowCol != null && pnRowCol != null && lidRowCol != pnRowCol) {
                    runCatching {
                        db.rawQuery(
                            "SELECT DISTINCT l.${q(jidRaw)}, p.${q(jidRaw)} " +
                                "FROM ${q(table)} x " +
                                "JOIN ${q("jid")} l ON l.${q(jidId)} = x.${q(lidRowCol)} " +
                                "JOIN ${q("jid")} p ON p.${q(jidId)} = x.${q(pnRowCol)} " +
                                "WHERE x.${q(lidRowCol)} IS NOT NULL AND x.${q(pnRowCol)} IS NOT NULL",
                            null
                        ).use { cursor ->
                            var processed = 0
                            while (cursor.moveToNext()) {
                                if (processed++ % 250 == 0) checkCancelled()
                                putLidMapping(output, cursor.stringOrNull(0), cursor.stringOrNull(1))
                            }
                        }
                    }.onFailure { if (it is CancellationException) throw it }
                }
            }
        }

        return output
    }

    /**
     * Stores a pair only when both sides normalize; otherwise the call returns without touching
     * the map.
     */
    private fun putLidMapping(
        output: MutableMap<String, String>,
        lidValue: String?,
        phoneValue: String?
    ) {
        // The early return keeps a bad LID from ever becoming a key, so lookups only see
        // normalized keys.
        val lid = normalizeLidJid(lidValue) ?: return
        val phone = normalizePhoneJid(phoneValue) ?: return
        output[lid] = phone
    }

    private fun normalizeLidJid(value: String?): String? {
        val clean = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (clean.isBlank()) return null
        if (clean.endsWith("@lid")) return clean
        // Any non-digit is dropped, including a server part such as "@s.whatsapp.net", so a phone
        // JID with five or more digits also turns into a @lid key here.
        val digits = clean.removePrefix("+").filter { it.isDigit() }
        return if (digits.length >= 5) "$digits@lid" else null
    }

    private fun normalizePhoneJid(value: String?): String? {
        val clean = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // "@g.us" is checked with contains, not endsWith, so any value holding a group marker
        // anywhere is rejected.
        if (clean.isBlank() || clean.endsWith("@lid") || clean.contains("@g.us")) return null
        if (clean.endsWith("@s.whatsapp.net")) return clean
        // Only the part before '@' is used, and separators are dropped: "+1 555 010 9999" becomes
        // "15550109999".
        val digits = clean.substringBefore('@').removePrefix("+").filter { it.isDigit() }
        // Accepts 7 to 15 digits without a leading zero, so "15550109999" passes with 11 digits
        // while "0501234567" is rejected for its leading zero.
        return if (digits.length in 7..15 && !digits.startsWith('0')) {
            "$digits@s.whatsapp.net"
        } else {
            null
        }
    }

    /**
     * Lists tables and views whose name or column names mention group, member, label or LID
     * related words, as "table: col1,col2". The list is sorted by table name and cut to the first
     * 100, so the diagnostics stay bounded on very wide schemas.
     */
    private fun buildSchemaDiagnostics(db: SQLiteDatabase): List<String> {
        return tableNames(db)
            .asSequence()
            .map { table ->
                val columns = columnMap(db, table).values.joinToString(",")
                table to columns
            }
            .filter { (table, columns) ->
                val source = "$table $columns".lowercase(Locale.ROOT)
                // Matching is by substring on the joined lower-cased text, so a table matches when
                // a token appears in its name or in any of its column names.
                listOf("group", "participant", "member", "label", "lid", "community", "parent_group")
                    .any { token -> source.contains(token) }
            }
            .sortedBy { it.first }
            .take(100)
            .map { (table, columns) -> "$table: $columns" }
            .toList()
    }

    /**
     * Matches English "unread" or the Arabic token regardless of case and spaces, since spaces are
     * removed before the check.
     */
    private fun isSystemLabel(name: String): Boolean {
        val clean = name.trim().lowercase(Locale.ROOT).replace(" ", "")
        return clean.contains("unread") || clean.contains("غيرمقرو")
    }

    /**
     * Order matters: chat tables create groups and set names first, metadata tables only fill
     * names that are still blank, and participant passes run last to add members to groups already
     * known or to create new ones.
     */
    private fun collectGroups(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit
    ) {
        // Unlike most later passes, the chat-table passes are not wrapped in runCatching, so a
        // failing query there propagates and fails the whole extraction.
        collectModernGroupChats(db, groups, checkCancelled)
        collectLegacyGroupChats(db, groups, checkCancelled)
        // Must follow both chat passes, because it only sets a name where none has been set yet.
        collectGroupNamesFromMetadataTables(db, groups, checkCancelled)
        // Message-based passes record senders as members but never as roster entries; only
        // collectParticipantTables marks roster identities.
        collectModernMessageParticipants(db, groups, lidToPhone, checkCancelled)
        collectLegacyMessageParticipants(db, groups, lidToPhone, checkCancelled)
        collectParticipantTables(db, groups, lidToPhone, checkCancelled)
    }

    private fun collectModernGroupChats(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        checkCancelled: () -> Unit
    ) {
        if (tableExists(db, "jid") && tableExists(db, "chat")) {
            val jid = columnMap(db, "jid")
            val chat = columnMap(db, "chat")
            // Each missing required column ends the method early; the later collectors still run.
            val idCol = jid["_id"] ?: return
            val rawCol = jid["raw_string"] ?: return
            val jidCol = chat["jid_row_id"] ?: return
            // Without a subject column the query selects NULL, so groups are created without names
            // and displayName falls back to the key.
            val subjectCol = chat.firstColumn("subject", "display_name", "name", "title")
            val subjectExpr = subjectCol?.let { "c.${q(it)}" } ?: "NULL"

            // LOWER makes the '%@g.us' suffix match case-insensitive; the key itself keeps its
            // stored case after trimming.
            db.rawQuery(
                "SELECT DISTINCT j.${q(rawCol)}, $subjectExpr FROM ${q("chat")} c " +
                    "JOIN ${q("jid")} j ON j.${q(idCol)} = c.${q(jidCol)} " +
                    "WHERE LOWER(j.${q(rawCol)}) LIKE '%@g.us'",
                null
            ).use { cursor ->
                var processed = 0
                while (cursor.moveToNext()) {
                    if (processed++ % 100 == 0) checkCancelled()
                    val key = cursor.stringOrNull(0)?.trim().orEmpty()
                    val name = cursor.stringOrNull(1)?.trim().orEmpty()
                    if (key.isNotBlank()) {
                        val group = groups.getOrPut(key) { MutableGroup(key) }
                        // The first non-blank name wins; a name seen later for the same key is
                        // ignored.
                        if (group.name.isNullOrBlank() && name.isNotBlank()) group.name = name
                    }
                }
            }
        }
    }

    /**
     * Fallback for older schemas: group chats listed in chat_list, then any group JID seen in
     * legacy messages.
     */
    private fun collectLegacyGroupChats(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        checkCancelled: () -> Unit
    ) {
        // chat_list gives both the key and, when present, a subject; it runs before the messages
        // scan so that its names are set first.
        if (tableExists(db, "chat_list")) {
            val list = columnMap(db, "chat_list")
            // Several column names are accepted for the JID, and the first one present is used.
            val jidCol = list.firstColumn("key_remote_jid", "jid", "raw_string_jid")
            val subjectCol = list.firstColumn("subject", "display_name", "name", "title")
            if (jidCol != null) {
                val subjectExpr = subjectCol?.let { q(it) } ?: "NULL"
                db.rawQuery(
                    "SELECT DISTINCT ${q(jidCol)}, $subjectExpr FROM ${q("chat_list")} " +
                        "WHERE LOWER(${q(jidCol)}) LIKE '%@g.us'",
                    null
                ).use { cursor ->
                    var processed = 0
                    while (cursor.moveToNext()) {
                        if (processed++ % 100 == 0) checkCancelled()
                        val key = cursor.stringOrNull(0)?.trim().orEmpty()
                        if (key.isNotBlank()) {
                            val name = cursor.stringOrNull(1)?.trim().orEmpty()
                            val group = groups.getOrPut(key) { MutableGroup(key) }
                            if (group.name.isNullOrBlank() && name.isNotBlank()) group.name = name
                        }
                    }
                }
            }
        }

        // The messages scan only adds groups that are not yet in the map; it has no name column to
        // offer.
        if (tableExists(db, "messages")) {
            val msg = columnMap(db, "messages")
            // A legacy messages table without key_remote_jid ends the method here; chat_list
            // results are already stored.
            val jidCol = msg["key_remote_jid"] ?: return
            db.rawQuery(
                "SELECT DISTINCT ${q(jidCol)} FROM ${q("messages")} " +
                    "WHERE LOWER(${q(jidCol)}) LIKE '%@g.us'",
                null
            ).use { cursor ->
                var processed = 0
                while (cursor.moveToNext()) {
                    if (processed++ % 100 == 0) checkCancelled()
                    val key = cursor.stringOrNull(0)?.trim().orEmpty()
                    // The explicit null check keeps an existing group, with its name, from being
                    // replaced by a fresh unnamed one.
                    if (key.isNotBlank() && groups[key] == null) {
                        groups[key] = MutableGroup(key)
                    }
                }
            }
        }
    }

    /**
     * Looks for names in tables whose name contains "group" but not "participant" or "member", and
     * only fills groups whose name is still blank. Each table gets at most one of three
     * strategies: a group JID string column, a row id into jid, or a row id into chat that is then
     * joined to jid.
     */
    private fun collectGroupNamesFromMetadataTables(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        checkCancelled: () -> Unit
    ) {
        val allTables = tableNames(db)
        val jidColumns = if (tableExists(db, "jid")) columnMap(db, "jid") else emptyMap()
        val jidId = jidColumns["_id"]
        val jidRaw = jidColumns["raw_string"]
        val chatColumns = if (tableExists(db, "chat")) columnMap(db, "chat") else emptyMap()

        // Table-name filtering is case-insensitive; participant and member tables are handled
        // later by collectParticipantTables.
        val groupTables = allTables.filter { table ->
            val clean = table.lowercase(Locale.ROOT)
            clean.contains("group") &&
                !clean.contains("participant") &&
                !clean.contains("member")
        }

        // Tables are processed in the order tableNames returned them, so when two tables give
        // different names for a group, the first one read wins.
        groupTables.forEach { table ->
            checkCancelled()
            val columns = columnMap(db, table)
            // A table with no subject-like column cannot name a group, so it is skipped entirely.
            val subjectCol = columns.firstColumn("subject", "display_name", "name", "title") ?: return@forEach
            val groupJidCol = columns.firstColumn(
                "gjid",
                "group_jid",
                "raw_string_jid",
                "jid"
            )

            // First strategy: the table stores group JIDs as text.
            if (groupJidCol != null) {
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT ${q(groupJidCol)}, ${q(subjectCol)} FROM ${q(table)} " +
                            "WHERE ${q(groupJidCol)} IS NOT NULL AND ${q(subjectCol)} IS NOT NULL",
                        null
                    ).use { cursor ->
                        var processed = 0
                        while (cursor.moveToNext()) {
                            if (processed++ % 100 == 0) checkCancelled()
                            val key = cursor.stringOrNull(0)?.trim().orEmpty()
                            val name = cursor.stringOrNull(1)?.trim().orEmpty()
                            // The SQL does not filter on @g.us here, so non-group rows are dropped
                            // in Kotlin instead.
                            if (key.lowercase(Locale.ROOT).contains("@g.us") && name.isNotBlank()) {
                                val group = groups.getOrPut(key) { MutableGroup(key) }
                                if (group.name.isNullOrBlank()) group.name = name
                            }
                        }
                    }
                }.onFailure { if (it is CancellationException) throw it }
                // Once a table has a JID text column the other strategies are skipped, even if
                // this query failed or matched nothing.
                return@forEach
            }

            // Second strategy: a row id into jid; the plain jid_row_id name is tried last as the
            // most generic option.
            val groupJidRowCol = columns.firstColumn(
                "group_jid_row_id",
                "group_jid_id",
                "parent_group_jid_row_id",
                "parent_jid_row_id",
                "jid_row_id"
            )
            // All three pieces are required: the row-id column in this table, and jid's _id and
            // raw_string to resolve it.
            if (groupJidRowCol != null && jidId != null && jidRaw != null) {
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT j.${q(jidRaw)}, g.${q(subjectCol)} " +
                            "FROM ${q(table)} g " +
                            "JOIN ${q("jid")} j ON j.${q(jidId)} = g.${q(groupJidRowCol)} " +
                            "WHERE LOWER(j.${q(jidRaw)}) LIKE '%@g.us' AND g.${q(subjectCol)} IS NOT NULL",
                        null
                    ).use { cursor ->
                        var processed = 0
                        while (cursor.moveToNext()) {
                            if (processed++ % 100 == 0) checkCancelled()
                            val key = cursor.stringOrNull(0)?.trim().orEmpty()
                            val name = cursor.stringOrNull(1)?.trim().orEmpty()
                            if (key.isNotBlank() && name.isNotBlank()) {
                                val group = groups.getOrPut(key) { MutableGroup(key) }
                                if (group.name.isNullOrBlank()) group.name = name
                            }
                        }
                    }
                }.onFailure { if (it is CancellationException) throw it }
                // Skips the chat-based strategy once the jid row-id strategy has been attempted.
                return@forEach
            }

            // Third strategy: a row id into chat, which is then joined to jid through
            // chat.jid_row_id to reach the group JID.
            val chatRowCol = columns.firstColumn("chat_row_id", "chat_id")
            val chatIdCol = chatColumns["_id"]
            val chatJidCol = chatColumns["jid_row_id"]
            // Every link of the two-hop join must be present, otherwise the table yields nothing.
            if (chatRowCol != null && chatIdCol != null && chatJidCol != null && jidId != null && jidRaw != null) {
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT j.${q(jidRaw)}, g.${q(subjectCol)} " +
                            "FROM ${q(table)} g " +
                            "JOIN ${q("chat")} c ON c.${q(chatIdCol)} = g.${q(chatRowCol)} " +
                            "JOIN ${q("jid")} j ON j.${q(jidId)} = c.${q(chatJidCol)} " +
                            "WHERE LOWER(j.${q(jidRaw)}) LIKE '%@g.us' AND g.${q(subjectCol)} IS NOT NULL",
                        null
                    ).use { cursor ->
                        var processed = 0
                        while (cursor.moveToNext()) {
                            if (processed++ % 100 == 0) checkCancelled()
                            val key = cursor.stringOrNull(0)?.trim().orEmpty()
                            val name = cursor.stringOrNull(1)?.trim().orEmpty()
                            if (key.isNotBlank() && name.isNotBlank()) {
                                val group = groups.getOrPut(key) { MutableGroup(key) }
                                if (group.name.isNullOrBlank()) group.name = name
                            }
                        }
                    }
                }.onFailure { if (it is CancellationException) throw it }
            }
        }
    }

    /**
     * Records, for each group chat, every distinct sender seen in the newer message table; the
     * cursor is laid out as group JID, sender raw JID and sender user value, which
     * consumeGroupParticipants expects.
     */
    private fun collectModernMessageParticipants(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit
    ) {
        // All three tables are needed for the two joins; without any of them the pass does
        // nothing.
        if (!tableExists(db, "message") || !tableExists(db, "chat") || !tableExists(db, "jid")) return
        val msg = columnMap(db, "message")
        val chat = columnMap(db, "chat")
        val jid = columnMap(db, "jid")
        val chatJidRowCol = msg["chat_row_id"] ?: return
        val senderCol = msg["sender_jid_row_id"] ?: return
        val chatIdCol = chat["_id"] ?: return
        val actualChatJidCol = chat["jid_row_id"] ?: return
        val idCol = jid["_id"] ?: return
        val rawCol = jid["raw_string"] ?: return

        val userCol = jid["user"]
        val userExpr = userCol?.let { "sj.${q(it)}" } ?: "NULL"
        // The jid table is joined twice, once as the chat's JID (gj) and once as the sender (sj);
        // only rows whose chat JID ends in @g.us and that have a sender are read.
        db.rawQuery(
            "SELECT DISTINCT gj.${q(rawCol)}, sj.${q(rawCol)}, $userExpr FROM ${q("message")} m " +
                "JOIN ${q("chat")} c ON c.${q(chatIdCol)} = m.${q(chatJidRowCol)} " +
                "JOIN ${q("jid")} gj ON gj.${q(idCol)} = c.${q(actualChatJidCol)} " +
                "JOIN ${q("jid")} sj ON sj.${q(idCol)} = m.${q(senderCol)} " +
                "WHERE LOWER(gj.${q(rawCol)}) LIKE '%@g.us' AND m.${q(senderCol)} IS NOT NULL",
            null
        ).use { cursor ->
            cursor.consumeGroupParticipants(groups, lidToPhone, checkCancelled)
        }
    }

    /**
     * Legacy form of the same sender scan: the group JID is in key_remote_jid and the sender
     * string in remote_resource, with NULL as the third column.
     */
    private fun collectLegacyMessageParticipants(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit
    ) {
        if (!tableExists(db, "messages")) return
        val msg = columnMap(db, "messages")
        val groupCol = msg["key_remote_jid"] ?: return
        val participantCol = msg["remote_resource"] ?: return
        // No jid join is needed because both values are stored as strings on the message row.
        db.rawQuery(
            "SELECT DISTINCT ${q(groupCol)}, ${q(participantCol)}, NULL FROM ${q("messages")} " +
                "WHERE LOWER(${q(groupCol)}) LIKE '%@g.us' AND ${q(participantCol)} IS NOT NULL",
            null
        ).use { cursor ->
            cursor.consumeGroupParticipants(groups, lidToPhone, checkCancelled)
        }
    }

    /**
     * Reads explicit membership tables, those whose name contains "group" and also "participant"
     * or "member", and marks every identity found there as a roster entry. Each table is read
     * through either a text-JID strategy or a jid row-id strategy, never both.
     */
    private fun collectParticipantTables(
        db: SQLiteDatabase,
        groups: MutableMap<String, MutableGroup>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit
    ) {
        val tables = tableNames(db)
        val jidColumns = if (tableExists(db, "jid")) columnMap(db, "jid") else emptyMap()
        val jidId = jidColumns["_id"]
        val jidRaw = jidColumns["raw_string"]
        val jidUser = jidColumns["user"]

        // Name matching is case-insensitive; these tables are the complement of the ones used for
        // names in collectGroupNamesFromMetadataTables.
        val participantTables = tables.filter { table ->
            val clean = table.lowercase(Locale.ROOT)
            clean.contains("group") &&
                (clean.contains("participant") || clean.contains("member"))
        }

        participantTables.forEach { table ->
            checkCancelled()
            val columns = columnMap(db, table)
            // Every row read by this method is treated as roster data, which feeds the
            // roster-first counts in extractCatalog.
            val rosterSource = true

            // Text strategy: both the group and the participant are stored as JID strings.
            val groupCol = columns.firstColumn("gjid", "group_jid", "group_jid_string")
            val participantCol = columns.firstColumn("jid", "user_jid", "participant_jid", "member_jid")
            if (groupCol != null && participantCol != null) {
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT ${q(groupCol)}, ${q(participantCol)}, NULL FROM ${q(table)} " +
                            "WHERE ${q(groupCol)} IS NOT NULL AND ${q(participantCol)} IS NOT NULL",
                        null
                    ).use { cursor ->
                        cursor.consumeGroupParticipants(
                            groups = groups,
                            lidToPhone = lidToPhone,
                            checkCancelled = checkCancelled,
                            participantsAreRoster = rosterSource
                        )
                    }
                }.onFailure { if (it is CancellationException) throw it }
                // A table with the text columns is not tried with the row-id strategy, even if the
                // text query failed.
                return@forEach
            }

            // Row-id strategy: the group and the member are both row ids into jid.
            val groupJidRowCol = columns.firstColumn(
                "group_jid_row_id",
                "group_jid_id",
                "parent_group_jid_row_id",
                "parent_jid_row_id"
            )
            val participantJidRowCol = columns.firstColumn(
                "user_jid_row_id",
                "participant_jid_row_id",
                "member_jid_row_id",
                "jid_row_id"
            )
            // The two columns must differ, otherwise both joins would resolve to the same jid row.
            if (
                groupJidRowCol != null &&
                participantJidRowCol != null &&
                jidId != null &&
                jidRaw != null &&
                groupJidRowCol != participantJidRowCol
            ) {
                val userExpr = jidUser?.let { "uj.${q(it)}" } ?: "NULL"
                runCatching {
                    db.rawQuery(
                        "SELECT DISTINCT gj.${q(jidRaw)}, uj.${q(jidRaw)}, $userExpr " +
                            "FROM ${q(table)} gp " +
                            "JOIN ${q("jid")} gj ON gj.${q(jidId)} = gp.${q(groupJidRowCol)} " +
                            "JOIN ${q("jid")} uj ON uj.${q(jidId)} = gp.${q(participantJidRowCol)} " +
                            "WHERE LOWER(gj.${q(jidRaw)}) LIKE '%@g.us'",
                        null
                    ).use { cursor ->
                        cursor.consumeGroupParticipants(
                            groups = groups,
                            lidToPhone = lidToPhone,
                            checkCancelled = checkCancelled,
                            participantsAreRoster = rosterSource
                        )
                    }
                }.onFailure { if (it is CancellationException) throw it }
            }
        }
    }

    private fun Cursor.consumeGroupParticipants(
        groups: MutableMap<String, MutableGroup>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit,
        participantsAreRoster: Boolean = false
    ) {
        var processed = 0
        // Rows are read in cursor order; since every field is a set, duplicate rows within or
        // across queries add nothing new.
        while (moveToNext()) {
            // Checked on the first row and then after every 250 more.
            if (processed++ % 250 == 0) checkCancelled()
            val groupKey = stringOrNull(0)?.trim().orEmpty()
            // Rows whose group key lacks @g.us are skipped before any group is created, whatever
            // the source query filtered.
            if (!groupKey.lowercase(Locale.ROOT).contains("@g.us")) continue

            val participantRaw = stringOrNull(1)?.trim()
            val participantAlt = stringOrNull(2)?.trim()
            // The group is created even when the row yields no identity, so a group can exist with
            // empty sets and is then dropped by the filter in extractCatalog.
            val group = groups.getOrPut(groupKey) { MutableGroup(groupKey) }

            // A blank raw participant falls back to the alternate column.
            val identity = participantRaw.orEmpty().ifBlank { participantAlt.orEmpty() }
                .takeIf { it.isNotBlank() }
                ?.lowercase(Locale.ROOT)

            if (identity != null) {
                // Identities are lower-cased, so the same JID in different case counts once.
                group.memberIdentities += identity
                if (participantsAreRoster) group.rosterIdentities += identity
            }

            // A direct result from the normalizer takes priority over any LID mapping.
            val directNumber = PhoneNumberNormalizer.normalize(participantRaw, participantAlt)

            // Only a raw participant ending in @lid is looked up, using its lower-cased form
            // because the map keys are lower-case from normalizeLidJid; the mapped value is then
            // normalized again.
            val lidNumber = participantRaw
                ?.lowercase(Locale.ROOT)
                ?.takeIf { it.endsWith("@lid") }
                ?.let { lidToPhone[it] }
                ?.let { PhoneNumberNormalizer.normalize(it, null) }

            // A row adds at most one number: the direct one when present, else the mapped one.
            val number = directNumber ?: lidNumber
            if (number != null) {
                group.numbers += number
            } else {
                // Only @lid participants are recorded as unresolved; other identities that give no
                // number are counted as members but not tracked further.
                participantRaw
                    ?.lowercase(Locale.ROOT)
                    ?.takeIf { it.endsWith("@lid") }
                    ?.let {
                        group.unresolvedIdentities += it
                        if (participantsAreRoster) group.unresolvedRosterIdentities += it
                    }
            }
        }
    }

    /**
     * Finds one label table and reads id-to-name pairs, then reads membership tables that link
     * label ids to JIDs and adds each resolved number to its label. Unlike groups, labels only
     * ever hold resolved numbers; identities that give no number are dropped.
     */
    private fun collectLabels(
        db: SQLiteDatabase,
        labels: MutableMap<String, MutableLabel>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit
    ) {
        val tables = tableNames(db)
        // An exact "label" or "labels" table is preferred; Set.contains is case-sensitive here.
        // Otherwise the first table whose lower-cased name contains "label" but neither "jid" nor
        // "chat" is used, and with none the method returns.
        val labelTable = listOf("label", "labels")
            .firstOrNull(tables::contains)
            ?: tables.firstOrNull { table ->
                val clean = table.lowercase(Locale.ROOT)
                clean == "label" || (clean.contains("label") && !clean.contains("jid") && !clean.contains("chat"))
            }
            ?: return

        val labelColumns = columnMap(db, labelTable)
        // Without an id or name column no label can be keyed or named, so membership is not read
        // either.
        val labelId = labelColumns.firstColumn("_id", "id", "label_id") ?: return
        val labelName = labelColumns.firstColumn("name", "label_name", "title", "display_name") ?: return

        // Ids are read as strings and used as map keys, so membership rows must give the same text
        // form of the id to join up.
        runCatching {
            db.rawQuery(
                "SELECT ${q(labelId)}, ${q(labelName)} FROM ${q(labelTable)} WHERE ${q(labelName)} IS NOT NULL",
                null
            ).use { cursor ->
                var processed = 0
                while (cursor.moveToNext()) {
                    if (processed++ % 100 == 0) checkCancelled()
                    val id = cursor.stringOrNull(0)?.trim().orEmpty()
                    val name = cursor.stringOrNull(1)?.trim().orEmpty()
                    if (id.isNotBlank() && name.isNotBlank()) {
                        val label = labels.getOrPut(id) { MutableLabel(id) }
                        // A later row with the same id overwrites the name, unlike groups where
                        // the first non-blank name stays.
                        label.name = name
                    }
                }
            }
        }.onFailure { if (it is CancellationException) throw it }

        // Membership tables are any other table with "label" in its name plus a hint of jid, chat,
        // contact or member.
        val memberTables = tables.filter { table ->
            val clean = table.lowercase(Locale.ROOT)
            table != labelTable &&
                clean.contains("label") &&
                (clean.contains("jid") || clean.contains("chat") || clean.contains("contact") || clean.contains("member"))
        }

        // Skips the jid and chat schema lookups when there is nothing to join.
        if (memberTables.isEmpty()) return

        val jidColumns = if (tableExists(db, "jid")) columnMap(db, "jid") else emptyMap()
        val jidId = jidColumns["_id"]
        val jidRaw = jidColumns["raw_string"]
        val jidUser = jidColumns["user"]

        val chatColumns = if (tableExists(db, "chat")) columnMap(db, "chat") else emptyMap()

        // Each membership table tries three strategies in order: a JID text column, a row id into
        // jid, then a row id into chat joined to jid.
        memberTables.forEach { table ->
            checkCancelled()
            val columns = columnMap(db, table)
            // A table without a label reference column cannot link members to labels, so it is
            // skipped.
            val labelRef = columns.firstColumn("label_id", "label_row_id", "label") ?: return@forEach

            // Text strategy; NULL fills the third column so consumeLabelMembers always sees the
            // same layout.
            val memberJid = columns.firstColumn("jid", "raw_string", "raw_string_jid", "contact_jid")
            if (memberJid != null) {
                runCatching {
                    db.rawQuery(
                        "SELECT ${q(labelRef)}, ${q(memberJid)}, NULL FROM ${q(table)} " +
                            "WHERE ${q(labelRef)} IS NOT NULL AND ${q(memberJid)} IS NOT NULL",
                        null
                    ).use { cursor -> cursor.consumeLabelMembers(labels, lidToPhone, checkCancelled) }
                }.onFailure { if (it is CancellationException) throw it }
                // Prevents the row-id strategies from also running on this table.
                return@forEach
            }

            // Row-id strategy through jid, also reading the jid user column as the normalizer's
            // second input when it exists.
            val jidRowRef = columns.firstColumn("jid_row_id", "jid_id", "contact_jid_row_id")
            if (jidRowRef != null && jidId != null && jidRaw != null) {
                val userExpr = jidUser?.let { "j.${q(it)}" } ?: "NULL"
                runCatching {
                    db.rawQuery(
                        "SELECT lj.${q(labelRef)}, j.${q(jidRaw)}, $userExpr FROM ${q(table)} lj " +
                            "JOIN ${q("jid")} j ON j.${q(jidId)} = lj.${q(jidRowRef)} " +
                            "WHERE lj.${q(labelRef)} IS NOT NULL",
                        null
                    ).use { cursor -> cursor.consumeLabelMembers(labels, lidToPhone, checkCancelled) }
                }.onFailure { if (it is CancellationException) throw it }
                return@forEach
            }

            // Chat strategy: the table points at chat rows, which are resolved to JIDs through
            // chat.jid_row_id.
            val chatRef = columns.firstColumn("chat_row_id", "chat_id")
            val chatId = chatColumns["_id"]
            val chatJidRef = chatColumns["jid_row_id"]
            if (chatRef != null && chatId != null && chatJidRef != null && jidId != null && jidRaw != null) {
                val userExpr = jidUser?.let { "j.${q(it)}" } ?: "NULL"
                runCatching {
                    db.rawQuery(
                        "SELECT lc.${q(labelRef)}, j.${q(jidRaw)}, $userExpr FROM ${q(table)} lc " +
                            "JOIN ${q("chat")} c ON c.${q(chatId)} = lc.${q(chatRef)} " +
                            "JOIN ${q("jid")} j ON j.${q(jidId)} = c.${q(chatJidRef)} " +
                            "WHERE lc.${q(labelRef)} IS NOT NULL",
                        null
                    ).use { cursor -> cursor.consumeLabelMembers(labels, lidToPhone, checkCancelled) }
                }.onFailure { if (it is CancellationException) throw it }
            }
        }
    }

    /**
     * Reads rows of label id, member raw JID and an alternate value, resolves a number in the same
     * order as group participants, and adds it to that label. A label missing from the label table
     * is created on first use with no name, so displayName falls back to the generic label name.
     */
    private fun android.database.Cursor.consumeLabelMembers(
        labels: MutableMap<String, MutableLabel>,
        lidToPhone: Map<String, String>,
        checkCancelled: () -> Unit
    ) {
        var processed = 0
        while (moveToNext()) {
            if (processed++ % 250 == 0) checkCancelled()
            val labelId = stringOrNull(0)?.trim().orEmpty()
            // Rows without a label id cannot be assigned and are skipped.
            if (labelId.isBlank()) continue

            val rawMember = stringOrNull(1)?.trim()
            val altMember = stringOrNull(2)?.trim()
            val directNumber = PhoneNumberNormalizer.normalize(rawMember, altMember)

            val mappedNumber = rawMember
                ?.lowercase(Locale.ROOT)
                ?.takeIf { lid -> lid.endsWith("@lid") }
                ?.let(lidToPhone::get)
                ?.let {
                    PhoneNumberNormalizer.normalize(it, null)
                }

            // Direct result first, then the mapped @lid result.
            val number = directNumber ?: mappedNumber
            if (number != null) {
                // The label entry is created only when a number resolves, so label ids with no
                // resolvable members never appear here.
                labels.getOrPut(labelId) { MutableLabel(labelId) }.numbers += number
            }
        }
    }

    /**
     * Runs one two-column query and adds every value the normalizer accepts to output; column 1
     * may be a literal NULL. It is not wrapped in runCatching, so a query error reaches
     * extractCatalog and fails the extraction.
     */
    private fun consumeNumbers(
        db: SQLiteDatabase,
        sql: String,
        output: MutableSet<String>,
        checkCancelled: () -> Unit
    ) {
        // use closes the cursor even when checkCancelled throws part way through.
        db.rawQuery(sql, null).use { cursor ->
            var processed = 0
            while (cursor.moveToNext()) {
                if (processed++ % 250 == 0) checkCancelled()
                PhoneNumberNormalizer.normalize(cursor.stringOrNull(0), cursor.stringOrNull(1))
                    ?.let(output::add)
            }
        }
    }

    /**
     * Bound parameter for the name; matches views as well as tables, and the comparison is exact.
     */
    private fun tableExists(db: SQLiteDatabase, name: String): Boolean {
        return db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type IN ('table','view') AND name = ? LIMIT 1",
            arrayOf(name)
        ).use { it.moveToFirst() }
    }

    /**
     * Lists every table and view except SQLite's internal sqlite_ objects; the set keeps the order
     * in which sqlite_master returned them.
     */
    private fun tableNames(db: SQLiteDatabase): Set<String> {
        val names = mutableSetOf<String>()
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type IN ('table','view') AND name NOT LIKE 'sqlite_%'",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) cursor.stringOrNull(0)?.let(names::add)
        }
        return names
    }

    /**
     * Maps each lower-cased column name to its real spelling, so lookups can be case-insensitive
     * while the SQL still uses the exact name. An unknown table yields an empty map.
     */
    private fun columnMap(db: SQLiteDatabase, table: String): Map<String, String> {
        val output = mutableMapOf<String, String>()
        db.rawQuery("PRAGMA table_info(${q(table)})", null).use { cursor ->
            val idx = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                if (idx >= 0) {
                    val name = cursor.getString(idx)
                    // Two columns whose names differ only in case collide on the same key, and the
                    // later one overwrites the earlier.
                    output[name.lowercase(Locale.ROOT)] = name
                }
            }
        }
        return output
    }

    /**
     * Tries the candidates in order and returns the real spelling of the first present, or null if
     * none match.
     */
    private fun Map<String, String>.firstColumn(vararg names: String): String? {
        return names.firstNotNullOfOrNull { candidate ->
            this[candidate.lowercase(Locale.ROOT)]
        }
    }

    /**
     * Wraps an identifier in double quotes and doubles any embedded quote, so a"b becomes "a""b"
     * and stays one identifier in SQL.
     */
    private fun q(identifier: String): String = "\"${identifier.replace("\"", "\"\"")}\""

    /**
     * Returns null for SQL NULL and for any index past the cursor's column count, so readers can
     * ask for a column a query did not select.
     */
    private fun Cursor.stringOrNull(index: Int): String? {
        if (index >= columnCount || isNull(index)) return null
        return getString(index)
    }

    internal data class MutableGroup(
        val key: String,
        var name: String? = null,
        val numbers: TreeSet<String> = TreeSet(),
        val memberIdentities: MutableSet<String> = mutableSetOf(),
        val rosterIdentities: MutableSet<String> = mutableSetOf(),
        val unresolvedIdentities: MutableSet<String> = mutableSetOf(),
        val unresolvedRosterIdentities: MutableSet<String> = mutableSetOf()
    ) {
        fun displayName(): String {
            val clean = name?.trim().orEmpty()
            if (clean.isNotBlank()) return clean

            // takeLast on a string shorter than eight keeps the whole part before '@'.
            val fallback = key.substringBefore('@').takeLast(8)
            return if (fallback.isBlank()) "مجموعة واتساب" else "مجموعة $fallback"
        }
    }

    /**
     * Working record for one label, keyed by its id as read from the label or membership table;
     * only resolved numbers are stored.
     */
    internal data class MutableLabel(
        val key: String,
        var name: String? = null,
        val numbers: TreeSet<String> = TreeSet()
    ) {
        /**
         * Falls back to a fixed generic name when the label was never named, for example when it
         * was created only from a membership row.
         */
        fun displayName(): String {
            val clean = name?.trim()
            return if (clean.isNullOrBlank()) "تصنيف واتساب" else clean
        }
    }
}
