// Stand-in for Oracle's PGQL parser (not available): parses PGQL text with the ANTLR grammar
// stubs/src/main/antlr4/oracle/pgql/lang/parser/Pgql.g4 and builds the IR with PgqlBuilder.
package oracle.pgql.lang;

import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.metadata.AbstractMetadataProvider;
import oracle.pgql.lang.parser.PgqlBuilder;
import oracle.pgql.lang.parser.PgqlLexer;
import oracle.pgql.lang.parser.PgqlParser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

public class Pgql {

  public Pgql() throws PgqlException {
  }

  /**
   * Parses a PGQL statement. Invalid text gives a result that is not valid, with one error message per problem
   * (line, column, offending token).
   */
  public PgqlResult parse(String pgql, AbstractMetadataProvider metadataProvider) throws PgqlException {
    List<String> errors = new ArrayList<>();
    BaseErrorListener listener = new BaseErrorListener() {
      @Override
      public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int column, String msg,
          RecognitionException e) {
        String token = offendingSymbol instanceof Token ? ((Token) offendingSymbol).getText() : null;
        // long lists of expected tokens (most keywords are also names) say little
        int expecting = msg.indexOf(" expecting {");
        if (expecting > 0 && msg.indexOf(',', expecting) > 0 && msg.length() - expecting > 120) {
          msg = msg.substring(0, expecting);
        }
        errors.add(PgqlBuilder.message(line, column, token, msg));
      }
    };
    PgqlLexer lexer = new PgqlLexer(CharStreams.fromString(pgql));
    lexer.removeErrorListeners();
    lexer.addErrorListener(listener);
    PgqlParser parser = new PgqlParser(new CommonTokenStream(lexer));
    parser.removeErrorListeners();
    parser.addErrorListener(listener);
    PgqlParser.StatementContext tree = parser.statement();
    if (!errors.isEmpty()) {
      return new PgqlResult(false, String.join("\n", errors), null);
    }
    try {
      return new PgqlResult(true, null, new PgqlBuilder(metadataProvider).build(tree));
    } catch (PgqlBuilder.BuildException e) {
      return new PgqlResult(false, e.getMessage(), null);
    }
  }
}
