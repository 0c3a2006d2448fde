WITH FUNCTION PGQL_SHORTEST_PATHS(p_src /*spStartVC VARCHAR2 spStartVC*/ /*spStartCL CLOB spStartCL*/,
    p_dst /*spEndVC VARCHAR2 spEndVC*/ /*spEndCL CLOB spEndCL*/,
    p_hops /*spPathVC VARCHAR2 spPathVC*/ /*spPathCL CLOB spPathCL*/, p_k NUMBER, p_min NUMBER, p_max NUMBER,
    p_mode VARCHAR2) RETURN CLOB IS
  TYPE t_hop IS RECORD (t VARCHAR2(4000), k VARCHAR2(4000), e VARCHAR2(8000), x VARCHAR2(32767));
  TYPE t_hops IS TABLE OF t_hop;
  TYPE t_path IS RECORD (t VARCHAR2(4000), k VARCHAR2(4000), n PLS_INTEGER, vs VARCHAR2(32767), es VARCHAR2(32767),
    x VARCHAR2(32767));
  TYPE t_paths IS TABLE OF t_path;
  TYPE t_counts IS TABLE OF PLS_INTEGER INDEX BY VARCHAR2(32767);
  /*spNoViews TYPE t_adjacency IS TABLE OF t_hops INDEX BY VARCHAR2(32767);
  adjacency t_adjacency; spNoViews*/
  /*spCreateTable TYPE t_rows IS TABLE OF VARCHAR2(32767);
  found_rows t_rows := t_rows(); spCreateTable*/
  c SYS_REFCURSOR;
  sc SYS_REFCURSOR;
  st VARCHAR2(4000);
  sk VARCHAR2(4000);
  dt VARCHAR2(4000);
  dk VARCHAR2(4000);
  et VARCHAR2(4000);
  ek VARCHAR2(4000);
  x VARCHAR2(32767);
  src_id VARCHAR2(8000);
  id VARCHAR2(8000);
  hop_id VARCHAR2(8000);
  st_key VARCHAR2(8000);
  destinations t_counts;
  found t_counts;
  expanded t_counts;
  cur t_paths;
  nxt t_paths;
  p t_path;
  hs t_hops;
  h t_hop;
  res CLOB := '<PATHS>';
  FUNCTION hops_from(vt VARCHAR2, vk VARCHAR2) RETURN t_hops IS
    hc SYS_REFCURSOR;
    r t_hops := t_hops();
    a VARCHAR2(4000);
    b VARCHAR2(4000);
    ht VARCHAR2(4000);
    hk VARCHAR2(4000);
    het VARCHAR2(4000);
    hek VARCHAR2(4000);
    hx VARCHAR2(32767);
  BEGIN
    /*spCreateView
    OPEN hc FOR 'SELECT * FROM (' || p_hops || ') WHERE "src_table" = :1 AND "src_key" = :2' USING vt, vk;
    LOOP
      FETCH hc INTO a, b, ht, hk, het, hek, hx;
      EXIT WHEN hc%NOTFOUND;
      r.EXTEND;
      r(r.COUNT).t := ht;
      r(r.COUNT).k := hk;
      r(r.COUNT).e := het || '(' || hek || ')';
      r(r.COUNT).x := hx;
    END LOOP;
    CLOSE hc;
    spCreateView*/
    /*spNoViews
    IF adjacency.EXISTS(vt || '(' || vk || ')') THEN
      r := adjacency(vt || '(' || vk || ')');
    END IF;
    spNoViews*/
    RETURN r;
  END;
  PROCEDURE emit(pt t_path) IS
    row_xml VARCHAR2(32767) := '<P><ST>' || DBMS_XMLGEN.CONVERT(st) || '</ST><SK>' || DBMS_XMLGEN.CONVERT(sk)
      || '</SK><DT>' || DBMS_XMLGEN.CONVERT(pt.t) || '</DT><DK>' || DBMS_XMLGEN.CONVERT(pt.k) || '</DK><E>'
      || DBMS_XMLGEN.CONVERT(pt.x) || '</E></P>';
  BEGIN
    /*spCreateXml
    res := res || row_xml;
    spCreateXml*/
    /*spCreateTable
    found_rows.EXTEND;
    found_rows(found_rows.COUNT) := row_xml;
    spCreateTable*/
  END;
BEGIN
  OPEN c FOR p_dst;
  LOOP
    FETCH c INTO dt, dk;
    EXIT WHEN c%NOTFOUND;
    destinations(dt || '(' || dk || ')') := 1;
  END LOOP;
  CLOSE c;
  /*spNoViews
  OPEN c FOR p_hops;
  LOOP
    FETCH c INTO st, sk, dt, dk, et, ek, x;
    EXIT WHEN c%NOTFOUND;
    id := st || '(' || sk || ')';
    IF NOT adjacency.EXISTS(id) THEN
      adjacency(id) := t_hops();
    END IF;
    h.t := dt;
    h.k := dk;
    h.e := et || '(' || ek || ')';
    h.x := x;
    adjacency(id).EXTEND;
    adjacency(id)(adjacency(id).COUNT) := h;
  END LOOP;
  CLOSE c;
  spNoViews*/
  OPEN sc FOR p_src;
  LOOP
    FETCH sc INTO st, sk;
    EXIT WHEN sc%NOTFOUND;
    src_id := st || '(' || sk || ')';
    found.DELETE;
    expanded.DELETE;
    p.t := st;
    p.k := sk;
    p.n := 0;
    p.vs := '|' || src_id || '|';
    p.es := '|';
    p.x := NULL;
    cur := t_paths(p);
    WHILE cur.COUNT > 0 LOOP
      nxt := t_paths();
      FOR i IN 1 .. cur.COUNT LOOP
        p := cur(i);
        id := p.t || '(' || p.k || ')';
        IF p.n >= p_min AND destinations.EXISTS(id) THEN
          IF NOT found.EXISTS(id) THEN
            found(id) := 0;
          END IF;
          IF found(id) < p_k THEN
            found(id) := found(id) + 1;
            emit(p);
          END IF;
        END IF;
        st_key := LEAST(p.n, p_min) || ':' || id;
        IF NOT expanded.EXISTS(st_key) THEN
          expanded(st_key) := 0;
        END IF;
        IF (p_max < 0 OR p.n < p_max) AND (p_mode <> 'WALK' OR expanded(st_key) < p_k)
            AND NOT (p_mode = 'SIMPLE' AND p.n > 0 AND id = src_id) THEN
          expanded(st_key) := expanded(st_key) + 1;
          hs := hops_from(p.t, p.k);
          FOR j IN 1 .. hs.COUNT LOOP
            h := hs(j);
            hop_id := h.t || '(' || h.k || ')';
            IF (p_mode IN ('WALK', 'TRAIL') OR INSTR(p.vs, '|' || hop_id || '|') = 0
                OR (p_mode = 'SIMPLE' AND hop_id = src_id))
                AND (p_mode <> 'TRAIL' OR INSTR(p.es, '|' || h.e || '|') = 0) THEN
              nxt.EXTEND;
              nxt(nxt.COUNT).t := h.t;
              nxt(nxt.COUNT).k := h.k;
              nxt(nxt.COUNT).n := p.n + 1;
              nxt(nxt.COUNT).vs := p.vs || hop_id || '|';
              nxt(nxt.COUNT).es := p.es || h.e || '|';
              nxt(nxt.COUNT).x := p.x || h.x;
            END IF;
          END LOOP;
        END IF;
      END LOOP;
      cur := nxt;
    END LOOP;
  END LOOP;
  CLOSE sc;
  /*spCreateTable
  FOR i IN 1 .. found_rows.COUNT LOOP
    res := res || found_rows(i);
  END LOOP;
  spCreateTable*/
  RETURN res || '</PATHS>';
END;
