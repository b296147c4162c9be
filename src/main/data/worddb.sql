-- Sample word database (Constants.WORDDB_NAME), built by build/resources.sh with sqlite3 from
-- this directory. Tables as DataAccess reads them; packed fields as Utilities and DataAccess split them.
-- Names: "TCh^^SCh^^Korean^^English" (Utilities.loadCategories). SCID >= 5 is locked in the
-- free version (Utilities.m_iStartDisabledSubgroupID).
CREATE TABLE MAINCATEGORY (CID INTEGER, CNAME TEXT);
CREATE TABLE SUBCATEGORY (SCID INTEGER, SCNAME TEXT, SCTYPE INTEGER, CID INTEGER);
CREATE TABLE PHRASETABLE (SCID INTEGER, PHRASE TEXT, ET INTEGER, INDEX_IN_TABLE INTEGER);
CREATE TABLE CONVERSATION (SCID INTEGER, DIALOG TEXT, ET INTEGER);
CREATE TABLE SEARCH_INDEX (KEY TEXT, TCH TEXT, SCH TEXT, KOR TEXT, ENG TEXT, JPN TEXT);
CREATE TABLE VOICEDATA (VID TEXT, VDATA BLOB);

INSERT INTO MAINCATEGORY VALUES
 (1, '問候^^问候^^인사^^Greetings'),
 (2, '數字與時間^^数字与时间^^숫자와 시간^^Numbers and time'),
 (3, '購物^^购物^^쇼핑^^Shopping');

-- SCTYPE: 1 conversation, 2 phrase table, 3 numbered phrase table
INSERT INTO SUBCATEGORY VALUES
 (1, '初次見面^^初次见面^^처음 만남^^First meeting', 1, 1),
 (2, '問候語^^问候语^^인사말^^Greetings', 2, 1),
 (3, '數字^^数字^^하나, 둘, 셋^^One, two, three', 3, 2),
 (4, '時間^^时间^^시간^^Time', 2, 2),
 (5, '在商店^^在商店^^가게에서^^At the shop', 1, 3),
 (6, '買東西^^买东西^^물건 사기^^Buying things', 3, 3);

-- One row per sentence: phrase I of a phrase lesson (J = 0), or sentence J of dialog I.
CREATE TEMP TABLE SENT (SCID INTEGER, I INTEGER, J INTEGER, PIC TEXT, TCH TEXT, SCH TEXT, READING TEXT, KOR TEXT);
INSERT INTO SENT VALUES
 (1, 0, 0, '', '你好。', '你好。', 'annyeonghaseyo', '안녕하세요.'),
 (1, 0, 1, '', '很高興認識你。', '很高兴认识你。', 'mannaseo bangapseumnida', '만나서 반갑습니다.'),
 (1, 1, 0, '', '謝謝。', '谢谢。', 'gamsahamnida', '감사합니다.'),
 (1, 1, 1, '', '不客氣。', '不客气。', 'cheonmaneyo', '천만에요.'),
 (2, 0, 0, '', '再見。', '再见。', 'annyeonghi gaseyo', '안녕히 가세요.'),
 (2, 1, 0, 'pic1', '對不起。', '对不起。', 'joesonghamnida', '죄송합니다.'),
 (2, 2, 0, '', '謝謝你。', '谢谢你。', 'gomawoyo', '고마워요.'),
 (3, 0, 0, 'pic1', '一', '一', 'hana', '하나'),
 (3, 1, 0, 'pic2', '二', '二', 'dul', '둘'),
 (3, 2, 0, 'pic3', '三', '三', 'set', '셋'),
 (4, 0, 0, '', '現在幾點？', '现在几点？', 'jigeum myeot siyeyo?', '지금 몇 시예요?'),
 (4, 1, 0, '', '一點鐘。', '一点钟。', 'han si', '한 시.'),
 (5, 0, 0, '', '這個多少錢？', '这个多少钱？', 'igeo eolmayeyo?', '이거 얼마예요?'),
 (5, 0, 1, '', '一萬韓元。', '一万韩元。', 'man wonieyo', '만 원이에요.'),
 (6, 0, 0, 'pic2', '請給我這個。', '请给我这个。', 'igeo juseyo', '이거 주세요.'),
 (6, 1, 0, '', '太貴了。', '太贵了。', 'neomu bissayo', '너무 비싸요.');

-- Voice ids are stored plain, with ET = -1 ("not encoded").
CREATE TEMP VIEW SENTV AS SELECT S.*, 'v' || S.SCID || '-' || I || '-' || J AS VID,
 S.TCH || '^^' || S.SCH || '^^' || READING || '^^' || S.KOR || '@@v' || S.SCID || '-' || I || '-' || J AS PACKED,
 SCTYPE, CID FROM SENT S JOIN SUBCATEGORY USING (SCID);

INSERT INTO PHRASETABLE SELECT SCID, CASE PIC WHEN '' THEN '' ELSE PIC || '##' END || PACKED, -1, I
 FROM SENTV WHERE SCTYPE <> 1 ORDER BY SCID, I;
INSERT INTO CONVERSATION SELECT SCID, group_concat(PACKED, '||'), -1
 FROM (SELECT * FROM SENTV WHERE SCTYPE = 1 ORDER BY SCID, I, J) GROUP BY SCID, I ORDER BY SCID, I;
-- KEY = subCatID^i^j^mainCategoryIndex^mainCategoryID^lessonType
INSERT INTO SEARCH_INDEX SELECT SCID || '^' || I || '^' || J || '^' || (SELECT count(*) FROM MAINCATEGORY M WHERE M.CID < V.CID)
 || '^' || CID || '^' || SCTYPE, TCH, SCH, KOR, '', READING FROM SENTV V ORDER BY SCID, I, J;
INSERT INTO VOICEDATA SELECT VID, readfile('placeholder.mp3') FROM SENTV;
