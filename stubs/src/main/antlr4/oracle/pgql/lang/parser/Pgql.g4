// Stand-in for Oracle's PGQL parser (not available): grammar of the PGQL subset that the
// translators of this project handle. PgqlBuilder turns the parse tree into the oracle.pgql.lang IR.
grammar Pgql;

options { caseInsensitive = true; }

statement
  : ( query | modifyQuery | createPropertyGraph | dropPropertyGraph | callStatement ) ';'? EOF
  ;

// ---------------------------------------------------------------- queries

query
  : selectClause fromClause whereClause? groupByClause? havingClause? orderByClause? limitOffset?
  ;

selectClause
  : SELECT DISTINCT? ( '*' | selectElem ( ',' selectElem )* )
  ;

selectElem
  : identifier '.' '*'                                        # allPropertiesElem
  | expression ( AS identifier | IDENT | QUOTED_IDENT )?      # expElem
  ;

fromClause
  : FROM fromItem ( ',' fromItem )*
  ;

fromItem
  : MATCH pathPattern ( ',' pathPattern )* ( onClause rowsPerMatch? | rowsPerMatch onClause? )?  # matchItem
  | LATERAL '(' query ')'                                                    # lateralItem
  ;

onClause
  : ON graphName
  ;

rowsPerMatch
  : ONE ROW PER MATCH                                         # oneRowPerMatch
  | ONE ROW PER STEP '(' identifier ',' identifier ',' identifier ')'  # oneRowPerStep
  ;

whereClause
  : WHERE expression
  ;

groupByClause
  : GROUP BY groupElem ( ',' groupElem )*
  ;

groupElem
  : expression ( AS identifier )?
  ;

havingClause
  : HAVING expression
  ;

orderByClause
  : ORDER BY orderElem ( ',' orderElem )*
  ;

orderElem
  : expression ( ASC | DESC )?
  ;

limitOffset
  : LIMIT limitValue ( OFFSET limitValue )?
  | OFFSET limitValue ( LIMIT limitValue )?
  ;

limitValue
  : UNSIGNED_INTEGER | bindVariable
  ;

// ---------------------------------------------------------------- graph patterns

pathPattern
  : pathGoal? pathMode? vertexPattern ( connection vertexPattern )*
  ;

pathGoal
  : ANY SHORTEST                                  # goalAnyShortest
  | ALL SHORTEST                                  # goalAllShortest
  | TOP UNSIGNED_INTEGER SHORTEST                 # goalTopShortest
  | SHORTEST UNSIGNED_INTEGER                     # goalShortestK
  | ( ANY | TOP UNSIGNED_INTEGER )? CHEAPEST      # goalCheapest
  | ANY                                           # goalAny
  | ALL                                           # goalAll
  ;

pathMode
  : WALK | TRAIL | ACYCLIC | SIMPLE
  ;

vertexPattern
  : '(' identifier? labelExpression? inlineWhere? ')'
  ;

labelExpression
  : ( ':' | IS ) identifier ( '|' identifier )*
  ;

inlineWhere
  : WHERE expression
  ;

connection
  : '-' '[' edgeFiller ']' '->' quantifier?       # outgoingEdge
  | '->' quantifier?                              # outgoingEdge
  | '<-' '[' edgeFiller ']' '-' quantifier?       # incomingEdge
  | '<-' quantifier?                              # incomingEdge
  | '-' '[' edgeFiller ']' '-' quantifier?        # anyEdge
  | '-' quantifier?                               # anyEdge
  | '-' '/' pathFiller '/' '->'                   # outgoingPath
  | '<-' '/' pathFiller '/' '-'                   # incomingPath
  | '-' '/' pathFiller '/' '-'                    # anyPath
  ;

edgeFiller
  : identifier? labelExpression? inlineWhere?
  ;

pathFiller
  : identifier? labelExpression? quantifier?
  ;

quantifier
  : '*'                                                        # zeroOrMore
  | '+'                                                        # oneOrMore
  | '?'                                                        # zeroOrOne
  | '{' UNSIGNED_INTEGER '}'                                   # exactly
  | '{' min=UNSIGNED_INTEGER? ',' max=UNSIGNED_INTEGER? '}'    # range
  ;

// ---------------------------------------------------------------- modifications

modifyQuery
  : modification+ ( fromClause whereClause? groupByClause? havingClause? orderByClause? limitOffset? )?
  ;

modification
  : INSERT ( INTO graphName )? insertion ( ',' insertion )*    # insertClause
  | UPDATE update ( ',' update )*                              # updateClause
  | DELETE identifier ( ',' identifier )*                      # deleteClause
  ;

insertion
  : VERTEX identifier? labelsSpec? propertiesSpec?                                       # vertexInsertion
  | EDGE identifier? BETWEEN src=identifier AND dst=identifier labelsSpec? propertiesSpec?  # edgeInsertion
  ;

labelsSpec
  : LABELS '(' identifier ( ',' identifier )* ')'
  ;

propertiesSpec
  : PROPERTIES '(' setProperty ( ',' setProperty )* ')'
  ;

update
  : identifier SET '(' setProperty ( ',' setProperty )* ')'
  | identifier SET setProperty ( ',' setProperty )*
  ;

setProperty
  : identifier '.' propertyName '=' expression
  ;

// ---------------------------------------------------------------- DDL and CALL

createPropertyGraph
  : CREATE PROPERTY GRAPH graphName baseGraphs? vertexTables? edgeTables? optionsClause?
  ;

baseGraphs
  : BASE GRAPHS '(' baseGraph ( ',' baseGraph )* ')'
  ;

baseGraph
  : graphName ( ELEMENT TABLES '(' baseElementTable ( ',' baseElementTable )* ')'
              | ALL ELEMENT TABLES ( EXCEPT identifierList )? )?
  ;

baseElementTable
  : identifier ( AS identifier )?
  ;

vertexTables
  : VERTEX TABLES '(' vertexTable ( ',' vertexTable )* ')'
  ;

vertexTable
  : graphName ( AS alias=identifier )? keyClause? labelAndProperties?
  ;

edgeTables
  : EDGE TABLES '(' edgeTable ( ',' edgeTable )* ')'
  ;

edgeTable
  : graphName ( AS alias=identifier )? key=keyClause?
    SOURCE srcKey=keyClause? REFERENCES? srcTable=identifier srcCols=identifierList?
    DESTINATION dstKey=keyClause? REFERENCES? dstTable=identifier dstCols=identifierList?
    labelAndProperties?
  ;

keyClause
  : KEY identifierList
  ;

labelAndProperties
  : ( LABEL identifier propertiesClause? )+
  | propertiesClause
  ;

propertiesClause
  : PROPERTIES ARE? ALL COLUMNS ( EXCEPT identifierList )?     # allColumns
  | PROPERTIES '(' propertyColumn ( ',' propertyColumn )* ')'  # propertyList
  | NO PROPERTIES                                              # noProperties
  ;

propertyColumn
  : identifier ( AS identifier )?
  ;

optionsClause
  : OPTIONS identifierList
  ;

dropPropertyGraph
  : DROP PROPERTY GRAPH graphName
  ;

callStatement
  : CALL ( identifier '.' )? identifier '(' ( expression ( ',' expression )* )? ')'
  ;

graphName
  : ( identifier '.' )? identifier
  ;

identifierList
  : '(' identifier ( ',' identifier )* ')'
  ;

// ---------------------------------------------------------------- expressions

expression
  : '-' expression                                                     # uminExp
  | expression op=( '*' | '/' | '%' ) expression                       # mulExp
  | expression op=( '+' | '-' ) expression                             # addExp
  | expression '||' expression                                         # concatExp
  | expression op=( '=' | '<>' | '!=' | '<' | '<=' | '>' | '>=' ) expression  # cmpExp
  | expression IS NOT? NULL                                            # isNullExp
  | expression NOT? IN ( '(' expression ( ',' expression )* ')' | bindVariable )  # inExp
  | expression IS NOT? ( SOURCE | DESTINATION ) OF identifier          # srcDstExp
  | NOT expression                                                     # notExp
  | expression AND expression                                          # andExp
  | expression OR expression                                           # orExp
  | primary                                                            # primaryExp
  ;

primary
  : literal                                                            # literalExp
  | bindVariable                                                       # bindExp
  | '(' expression ')'                                                 # parenExp
  | '(' query ')'                                                      # scalarSubquery
  | EXISTS '(' query ')'                                               # existsExp
  | CAST '(' expression AS dataType ')'                                # castExp
  | CASE expression ( WHEN expression THEN expression )+ ( ELSE expression )? END  # simpleCase
  | CASE ( WHEN expression THEN expression )+ ( ELSE expression )? END             # searchedCase
  | EXTRACT '(' field=( YEAR | MONTH | DAY | HOUR | MINUTE | SECOND | TIMEZONE_HOUR | TIMEZONE_MINUTE )
      FROM expression ')'                                              # extractExp
  | SUBSTRING '(' expression FROM expression ( FOR expression )? ')'   # substringExp
  | aggregate                                                          # aggregateExp
  | ( identifier '.' )? functionName '(' ( expression ( ',' expression )* )? ')'  # functionCall
  | identifier '.' propertyName                                        # propertyAccess
  | identifier                                                         # varRef
  ;

aggregate
  : COUNT '(' DISTINCT? '*' ')'
  | op=( COUNT | MIN | MAX | SUM | AVG | ARRAY_AGG ) '(' DISTINCT? expression ')'
  | LISTAGG '(' DISTINCT? expression ( ',' STRING )? ')'
  | JSON_ARRAYAGG '(' expression ( ORDER BY orderElem ( ',' orderElem )* )? ')'
  ;

dataType
  : identifier ( WITH TIME ZONE | WITH TIMEZONE )?
  ;

literal
  : UNSIGNED_INTEGER                                                   # intLiteral
  | UNSIGNED_DECIMAL                                                   # decimalLiteral
  | STRING                                                             # stringLiteral
  | ( TRUE | FALSE )                                                   # booleanLiteral
  | DATE STRING                                                        # dateLiteral
  | TIME STRING                                                        # timeLiteral
  | TIMESTAMP STRING                                                   # timestampLiteral
  ;

bindVariable
  : '?'
  ;

// a property name may also be a reserved word
propertyName
  : identifier
  | ALL | AND | AS | ASC | BETWEEN | BY | CALL | CASE | CAST | CREATE | DELETE | DESC | DISTINCT | DROP
  | ELSE | END | EXCEPT | EXISTS | EXTRACT | FALSE | FOR | FROM | GROUP | HAVING | IN | INSERT | INTO | IS
  | LATERAL | LIMIT | MATCH | NO | NOT | NULL | OFFSET | ON | OR | ORDER | REFERENCES | SELECT | SET
  | SUBSTRING | THEN | TRUE | UPDATE | WHEN | WHERE | WITH
  ;

identifier
  : functionName | ARRAY_AGG | AVG | COUNT | JSON_ARRAYAGG | LISTAGG | MAX | MIN | SUM
  ;

// keywords that may also be used as names
functionName
  : IDENT | QUOTED_IDENT
  | ACYCLIC | ANY | ARE | BASE | CHEAPEST | COLUMNS | DATE | DAY | DESTINATION
  | EDGE | ELEMENT | GRAPH | GRAPHS | HOUR | KEY | LABEL | LABELS
  | MINUTE | MONTH | OF | ONE | OPTIONS | PER | PROPERTIES | PROPERTY | ROW | SECOND | SHORTEST | SIMPLE
  | SOURCE | STEP | TABLES | TIME | TIMESTAMP | TIMEZONE | TIMEZONE_HOUR | TIMEZONE_MINUTE | TOP
  | TRAIL | VERTEX | WALK | YEAR | ZONE
  ;

// ---------------------------------------------------------------- lexer

ACYCLIC: 'acyclic'; ALL: 'all'; AND: 'and'; ANY: 'any'; ARE: 'are'; ARRAY_AGG: 'array_agg'; AS: 'as';
ASC: 'asc'; AVG: 'avg'; BASE: 'base'; BETWEEN: 'between'; BY: 'by'; CALL: 'call'; CASE: 'case';
CAST: 'cast'; CHEAPEST: 'cheapest'; COLUMNS: 'columns'; COUNT: 'count'; CREATE: 'create'; DATE: 'date';
DAY: 'day'; DELETE: 'delete'; DESC: 'desc'; DESTINATION: 'destination'; DISTINCT: 'distinct';
DROP: 'drop'; EDGE: 'edge'; ELEMENT: 'element'; ELSE: 'else'; END: 'end'; EXCEPT: 'except';
EXISTS: 'exists'; EXTRACT: 'extract'; FALSE: 'false'; FOR: 'for'; FROM: 'from'; GRAPH: 'graph';
GRAPHS: 'graphs'; GROUP: 'group'; HAVING: 'having'; HOUR: 'hour'; IN: 'in'; INSERT: 'insert';
INTO: 'into'; IS: 'is'; JSON_ARRAYAGG: 'json_arrayagg'; KEY: 'key'; LABEL: 'label'; LABELS: 'labels';
LATERAL: 'lateral'; LIMIT: 'limit'; LISTAGG: 'listagg'; MATCH: 'match'; MAX: 'max'; MIN: 'min';
MINUTE: 'minute'; MONTH: 'month'; NO: 'no'; NOT: 'not'; NULL: 'null'; OF: 'of'; OFFSET: 'offset';
ON: 'on'; ONE: 'one'; OPTIONS: 'options'; OR: 'or'; ORDER: 'order'; PER: 'per';
PROPERTIES: 'properties'; PROPERTY: 'property'; REFERENCES: 'references'; ROW: 'row';
SECOND: 'second'; SELECT: 'select'; SET: 'set'; SHORTEST: 'shortest'; SIMPLE: 'simple';
SOURCE: 'source'; STEP: 'step'; SUBSTRING: 'substring'; SUM: 'sum'; TABLES: 'tables'; THEN: 'then';
TIME: 'time'; TIMESTAMP: 'timestamp'; TIMEZONE: 'timezone'; TIMEZONE_HOUR: 'timezone_hour';
TIMEZONE_MINUTE: 'timezone_minute'; TOP: 'top'; TRAIL: 'trail'; TRUE: 'true'; UPDATE: 'update';
VERTEX: 'vertex'; WALK: 'walk'; WHEN: 'when'; WHERE: 'where'; WITH: 'with'; YEAR: 'year'; ZONE: 'zone';

UNSIGNED_INTEGER : [0-9]+ ;
UNSIGNED_DECIMAL : [0-9]* '.' [0-9]+ ( 'e' [+-]? [0-9]+ )? | [0-9]+ 'e' [+-]? [0-9]+ ;
STRING           : '\'' ( ~'\'' | '\'\'' )* '\'' ;
IDENT            : [a-z_] [a-z0-9_$#]* ;
QUOTED_IDENT     : '"' ( ~'"' | '""' )+ '"' ;

ARROW_RIGHT : '->';
ARROW_LEFT  : '<-';
CONCAT      : '||';

WS            : [ \t\r\n]+ -> skip ;
BLOCK_COMMENT : '/*' .*? '*/' -> skip ;
