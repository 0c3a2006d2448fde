/*
 * Records a type code and the set of positions where a variable occurs. Repeated positions
 * collapse in the set, and isUsed turns true once any position is added.
 */
package oracle.pg.rdbms.pgql;

import java.util.HashSet;
import java.util.Set;

public class ModifyVarInfo {
    public Set<Integer> positions = new HashSet<>();
    int type;

    public ModifyVarInfo(int type) {
        this.type = type;
    }

    public boolean isUsed() {
        return positions.size() > 0;
    }

    public void addPosition(int position) {
        positions.add(position);
    }

    public Set<Integer> getPositions() {
        return positions;
    }

    public int getType() {
        return type;
    }
}
