/*
 * Models a unit on the level: its stats, its list of order cells and four queues of path points.
 * startTurn recomputes stats from rank, range, type and difficulty and refills health and moves.
 * executeCommand and canAttack spend moves on the order at currentIndex and hit one or several
 * units through dealDamage, while startStep walks one queued point per call. writeTo/readFrom and
 * writeExtra/readExtra are paired serializers whose field order must match, and readFrom ends by
 * calling startTurn, so readExtra is what restores mid-turn values.
 */
package unnamed;

import Main.Main;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Unit extends Cell {

    private static final Random random = new Random();
    public int maxMoves;
    public int maxHealth;
    public int power;
    public int rank;
    public int range;
    public int experience;
    public int visionRange;
    public int age;
    public Route stateInfo;
    /**
     * Three slots hold kept targets; the fourth is scratch space for a newcomer while findTargets
     * sorts.
     */
    public Unit[] nearbyTargets = new Unit[4];
    public int targetCount = 0;
    /**
     * Four queues of Point steps, one per queue index passed to startStep; indexOf searches only
     * queue 0.
     */
    public Vector[] commandQueues = new Vector[4];
    public byte[][] grid = new byte[2][10];
    public int timer;
    public int flags;
    public int planStep;
    /**
     * Count of commands of kind 4; startTurn recounts only the leading run of them, while
     * queueOrder and completeOrder adjust it one at a time.
     */
    public int siegeCount;
    public int movesLeft;
    public int health;
    public int facing;
    public int animFrame;
    public boolean pushed = false;
    public int knockbackX;
    public int knockbackY;
    public int stepProgress;
    /**
     * Target of the current step; startTurn resets it to the unit's own position.
     */
    public Point path = new Point();
    public boolean attacked;
    public boolean turnEnded;
    public int unitType;
    public Vector commands;
    /**
     * Index into commands of the order that executeCommand, completeOrder, heal and canAttack act
     * on.
     */
    public int currentIndex;
    /**
     * Capacity of commands, set to rank by computeStats.
     */
    public int maxQueue;

    public Unit() {
        super(1);

        for (int i = 0; i < 4; i++) {
            commandQueues[i] = new Vector(1, 10);
        }

    }

    public final void startTurn() {
        this.turnEnded = false;
        this.currentIndex = 0;
        // computeStats must run before resetStats so health and moves refill to the new maxima.
        this.computeStats();
        this.resetStats();
        this.movesLeft = this.maxMoves;
        this.siegeCount = 0;

        // The loop stops at the first command whose kind is not 4, so siege orders after another
        // kind are not counted.
        for (int i = 0; i < this.commands.size() && ((Cell) this.commands.elementAt(i)).kind == 4; ++i) {
            ++this.siegeCount;
        }

        try {
            // Math.abs of Integer.MIN_VALUE stays negative, but that value is divisible by 4, so
            // the index is still 0 to 3. Each case sets the same facing/animFrame pair that
            // faceTowards uses for one of four directions.
            int index = Math.abs(random.nextInt()) % 4;

            switch (index) {
                case 0:
                    this.facing = 3;
                    this.animFrame = 2;
                    break;
                case 1:
                    this.facing = 0;
                    this.animFrame = 1;
                    break;
                case 2:
                    this.facing = 2;
                    this.animFrame = 0;
                    break;
                case 3:
                    this.facing = 1;
                    this.animFrame = 3;
            }
        } catch (Exception ignored) {
        }

        this.path.set(super.position);
    }

    /**
     * Rejects with a message when the point is beyond the order's rangeLimit (integer square root
     * of the squared distance) or moves are short of its cost; otherwise spends the cost and
     * returns true. Example: a point 3 cells across and 4 down gives distance 5, failing a
     * rangeLimit of 4.
     */
    public final boolean executeCommand(Point point, Level level) {
        Cell cell = (Cell) this.commands.elementAt(this.currentIndex);
        int dist;
        int damage;
        if ((dist = Point.isqrt(point.distanceSquared(super.position))) > cell.rangeLimit) {
            level.showMessage(Main.readStrings(109), super.position, true);
            return false;
        }
        if (this.movesLeft < cell.cost) {
            level.showMessage(Main.readStrings(110), super.position, true);
            return false;
        }

        // The single-target branch below gives the cost back if it finds no unit at the point.
        this.movesLeft -= cell.cost;
        damage = cell.damageFor(dist);


        Unit target;
        // Scope 0 hits all living units within squared distance 4 of the point, i.e. up to two
        // cells straight or one diagonal; an offset of (2,1), squared 5, is missed.
        if (cell.scope == 0) {
            // area attack: hits every living unit around the point
            MenuScreen.instance.showBlast(point);

            for (int i = 0; i < level.units.length; ++i) {
                target = level.units[i];
                if (point.distanceSquared(target.position) <= 4 && target.health > 0) {
                    // The low bound of the roll is hitRoll capped at the full damage, and the
                    // spread passed along is damage minus that bound.
                    int minDamage = Math.min(cell.hitRoll(this.range, target.range, level.paused ? 1 : 0), damage);
                    this.dealDamage(target, Main.randomInRange(minDamage, damage - minDamage), level);
                }
            }

            Enumeration items = level.items.elements();
            while (items.hasMoreElements()) {
                Cell item;
                // Pending items of kind 3 inside the same radius gain a tick and lose pending, and
                // are deactivated while the tick count is under 62.
                if ((item = (Cell) items.nextElement()) != null && item.kind == 3 && item.pending && item.position.distanceSquared(point) <= 4) {
                    ++item.ticks;
                    if (item.ticks < 62) {
                        item.active = false;
                    }
                    item.pending = false;
                }
            }

            // Area orders are used up: the order is removed and currentIndex moves to the last
            // remaining order, or -1 when none remain.
            if (this.commands.size() > this.currentIndex) {
                this.commands.removeElementAt(this.currentIndex);
            }

            this.currentIndex = this.commands.size() - 1;
        } else {
            if ((target = level.aliveUnitAt(point)) == null) {
                this.movesLeft += cell.cost;
                return false;
            }

            int minDamage = Math.min(cell.hitRoll(this.range, target.range, level.paused ? 1 : 0), damage);
            // Orders with a rangeLimit above 1 start movement animations for target and attacker,
            // then block the calling thread for 100 ms; single-target orders stay in the list.
            if (cell.rangeLimit > 1) {
                MenuScreen.instance.startMove(target, 1);
                MenuScreen.instance.startMove(this, 0);

                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
            }

            this.dealDamage(target, Main.randomInRange(minDamage, damage - minDamage), level);
        }

        return true;
    }

    /**
     * A killing blow credits only the target's remaining health as experience, empties its orders
     * onto its cell, and marks its tile with 5 or 6 by unitType unless the tile's cellType is 3.
     * Otherwise the full amount is credited and the target is knocked back by that amount along x.
     * Example: target health 30 and amount 50 give 30 experience and a kill.
     */
    private void dealDamage(Unit target, int amount, Level level) {
        if (target.health <= amount) {
            this.experience += target.health;
            level.needsRedraw = true;
            target.health = 0;
            target.cancelOrders(level);
            target.attacked = false;
            if (Level.cellType(level.tiles[target.position.x][target.position.y]) != 3) {
                level.tiles[target.position.x][target.position.y] = Level.withValue(level.tiles[target.position.x][target.position.y], (byte) (target.unitType == 1 ? 5 : 6));
            }

            level.refreshSelection();
            if (target.unitType == 2) {
                --level.money;
            }

            if (target.unitType == 0) {
                level.setOnRoute(target.position, false);
                GameCanvas.messageTime = System.currentTimeMillis();
            }

            GameCanvas.messageShown = true;
        } else {
            this.experience += amount;
            target.health -= amount;
            target.pushed = true;
            target.knockbackX = amount * -1;
            target.knockbackY = 0;
            GameCanvas.busy = true;
        }

    }

    public final void resetStats() {
        this.movesLeft = this.maxMoves;
        this.health = this.maxHealth;
    }

    /**
     * Units of type 0, and all units when MenuScreen.level is 1, use factors 2 and 100; others
     * scale with difficulty. Example: rank 2 and range 3 at difficulty 1 give maxMoves 9 and
     * maxHealth 180, against 6 and 200 for a type 0 unit.
     */
    public final void computeStats() {
        this.maxQueue = this.rank;
        if (this.unitType == 0 || MenuScreen.level == 1) {
            this.maxMoves = this.range * 2;
            this.maxHealth = this.rank * 100;
        } else {
            int moveFactor = MenuScreen.difficulty == 0 ? 2 : (MenuScreen.difficulty == 1 ? 3 : 4);
            int healthFactor = MenuScreen.difficulty == 0 ? 70 : (MenuScreen.difficulty == 1 ? 90 : 120);
            this.maxMoves = this.range * moveFactor;
            this.maxHealth = this.rank * healthFactor;
        }

    }

    /**
     * Returns 100 at or above maxDamage and 0 at or below minDamage; the formula only runs when
     * min < health < max, so its divisor is positive. Example: min 10, max 30 and health 25 give
     * 100*5/15 = 33.
     */
    public final int hitChance(int minDamage, int maxDamage) {
        if (this.health >= maxDamage) {
            return 100;
        } else {
            return this.health <= minDamage ? 0 : 100 * (maxDamage - this.health) / (this.health - minDamage);
        }
    }

    /**
     * Scores an order as power times the average damage plus the cube of hitChance over 1000, with
     * hitChance taken from this unit's own health. The shift binds after the addition, so
     * avgDamage is (min+max)/2. Example: power 2, min 10, max 30, health 25 give avg 20 and 33
     * cubed/1000 = 35, so 110.
     */
    public final int calcDamage(Cell command, int distance, Unit target, int rank) {
        int maxDamage = command.damageFor(distance);
        int minDamage = Math.min(maxDamage, command.hitRoll(target.range, this.range, rank));
        int avgDamage = minDamage + maxDamage >> 1;
        int chance = this.hitChance(minDamage, maxDamage);
        return this.power * (avgDamage + chance * chance * chance / 1000);
    }

    /**
     * Mirrors readFrom field for field; a change to one order needs the same change in the other.
     */
    public final void writeTo(DataWriter writer) throws IOException {
        super.writeTo(writer);
        writer.writeByte(this.rank);
        writer.writeByte(this.range);
        writer.writeByte(this.visionRange);
        writer.writeBoolean(this.attacked);
        writer.writeByte(this.unitType);
        writer.writeByte(this.power);
        Cell.writeList(writer, this.commands);
        this.stateInfo.write(writer);
    }

    /**
     * Mirrors readExtra in the same order; stateInfo must already exist on the reading side, which
     * readFrom provides.
     */
    public final void writeExtra(DataWriter writer) throws IOException {
        writer.writeShort(this.maxMoves);
        writer.writeShort(this.maxHealth);
        writer.writeInt(this.experience);
        writer.writeByte(this.age);
        writer.writeByte(this.siegeCount);
        writer.writeShort(this.movesLeft);
        writer.writeShort(this.health);
        writer.writeByte(this.facing);
        writer.writeByte(this.animFrame);
        writer.writeByte(this.currentIndex);
        writer.writeByte(this.maxQueue);
        writer.writeByte(this.stateInfo.cursor);
    }

    public final void readFrom(DataReader reader) throws IOException {
        super.readFrom(reader);
        this.rank = reader.readByte();
        this.range = reader.readByte();
        this.visionRange = reader.readByte();
        this.attacked = reader.readBoolean();
        this.unitType = reader.readByte();
        this.power = reader.readByte();
        this.commands = Cell.readList(reader);
        this.stateInfo = new Route();
        this.stateInfo.read(reader);
        // startTurn needs commands already read, and it overwrites moves, health, facing and
        // index, which readExtra restores afterwards when called.
        this.startTurn();
    }

    public final void readExtra(DataReader reader) throws IOException {
        this.maxMoves = reader.readShort();
        this.maxHealth = reader.readShort();
        this.experience = reader.readInt();
        this.age = reader.readByte();
        this.siegeCount = reader.readByte();
        this.movesLeft = reader.readShort();
        this.health = reader.readShort();
        this.facing = reader.readByte();
        this.animFrame = reader.readByte();
        this.currentIndex = reader.readByte();
        this.maxQueue = reader.readByte();
        this.stateInfo.cursor = reader.readByte();
    }

    /**
     * Each step costs 2 moves and needs a non-empty queue; it aims path at the queue's tail, faces
     * toward it and sets Level.scrollStep to 15 for directions 4 and 5, else 25. With undo and
     * last, the tail is first dropped and its route mark cleared, so the step aims at the point
     * before it; with undo but not last, the tail is removed after being taken as the target.
     */
    public final boolean startStep(int queue, boolean undo, boolean last) {
        if (last && undo && this.movesLeft >= 2 && this.commandQueues[queue].size() > 0) {
            Point lastPoint = (Point) this.commandQueues[queue].elementAt(this.commandQueues[queue].size() - 1);
            MenuScreen.instance.screen.setOnRoute(lastPoint, false);
            this.commandQueues[queue].removeElementAt(this.commandQueues[queue].size() - 1);
        }

        if (this.movesLeft >= 2 && this.commandQueues[queue].size() > 0) {
            this.movesLeft -= 2;
            this.stepProgress = 0;
            GameCanvas.busy = true;
            path.set((Point) this.commandQueues[queue].lastElement());

            try {
                this.facing = super.position.compassTo(this.path);
                this.animFrame = super.position.directionTo(this.path);
                if (this.animFrame != 5 && this.animFrame != 4) {
                    Level.scrollStep = 25;
                } else {
                    Level.scrollStep = 15;
                }
            } catch (Exception ignored) {
            }

            if (!last && undo) {
                this.commandQueues[queue].removeElementAt(this.commandQueues[queue].size() - 1);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the position of the first point in queue 0 equal to the argument, or -1.
     */
    public final int indexOf(Point point) {
        int index = 0;

        for (Enumeration elements = this.commandQueues[0].elements(); elements.hasMoreElements(); ++index) {
            if (point.equals(elements.nextElement())) {
                return index;
            }
        }

        return -1;
    }

    public final int getLevel() {
        // Level rises every 1500 experience, offset by 350: 1149 gives 0, 1150 gives 1.
        return (this.experience + 350) / 1500;
    }

    /**
     * Raising rank also raises maxHealth and maxQueue through computeStats, and health refills to
     * the new maximum.
     */
    public final void levelUp() {
        ++this.rank;
        ++this.age;
        this.computeStats();
        this.health = this.maxHealth;
    }

    public final void upgradeRange() {
        ++this.range;
        ++this.age;
        int oldMaxMoves = this.maxMoves;
        this.computeStats();
        // Moves left are rescaled to the new maximum: 4 left of 6, with range rising from 3 to 4
        // at factor 2, becomes 4*8/6 = 5.
        this.movesLeft = this.movesLeft * this.maxMoves / oldMaxMoves;
    }

    /**
     * The order at currentIndex is removed only if the level accepts it at this unit's position;
     * currentIndex then steps back when it fell past the end, staying at 0 for an empty list.
     */
    public final boolean completeOrder(Level level) {
        Cell cell = (Cell) this.commands.elementAt(this.currentIndex);
        if (!level.placeItem(cell, super.position)) {
            return false;
        } else {
            this.commands.removeElementAt(this.currentIndex);
            if (cell.kind == 4) {
                --this.siegeCount;
            }

            if (this.currentIndex >= this.commands.size() && this.currentIndex > 0) {
                --this.currentIndex;
            }

            return true;
        }
    }

    /**
     * Places every order on the unit's cell whatever placeItem returns, then clears the list; the
     * result is always true.
     */
    private boolean cancelOrders(Level level) {
        Enumeration cmdEnum = this.commands.elements();

        while (cmdEnum.hasMoreElements()) {
            level.placeItem((Cell) cmdEnum.nextElement(), super.position);
        }

        this.commands.removeAllElements();
        this.currentIndex = 0;
        return true;
    }

    /**
     * Fails with a message when the list already holds maxQueue orders, and fails silently when
     * the level cannot remove the cell; only otherwise is the cell appended.
     */
    public final boolean queueOrder(Level level, Cell cell) {
        if (this.maxQueue <= this.commands.size()) {
            level.showMessage(Main.readStrings(220), null, false);
            return false;
        } else if (!level.removeItem(cell)) {
            return false;
        } else {
            this.commands.addElement(cell);
            if (cell.kind == 4) {
                ++this.siegeCount;
            }

            return true;
        }
    }

    /**
     * Scales the heal by difficulty, so 40 at difficulty 1 adds 70, capped at maxHealth. It then
     * consumes the order at currentIndex and steps the index back unless it is 0.
     */
    public final void heal(int healAmount) {
        int modifier;
        if (MenuScreen.difficulty == 0) {
            modifier = 100;
        } else if (MenuScreen.difficulty == 1) {
            modifier = 175;
        } else {
            modifier = 300;
        }

        this.health += healAmount * modifier / 100;
        this.health = this.health > this.maxHealth ? this.maxHealth : this.health;
        if (this.commands.size() > 0) {
            this.commands.removeElementAt(this.currentIndex);
            this.currentIndex -= this.currentIndex != 0 ? 1 : 0;
        }

    }

    /**
     * Keeps up to three units with power and health above 0 within visionRange. Once three are
     * held, each further candidate goes into slot 3 and the farthest of the four ends there,
     * outside targetCount. Returns whether any target was found.
     */
    public final boolean findTargets(Level level) {
        this.targetCount = 0;

        for (int i = 0; i < level.units.length; ++i) {
            Unit unit = level.units[i];
            if (unit.power > 0 && unit.health > 0) {
                int distance;
                // Vision is compared squared. Line of sight is checked only when difficulty is
                // 0.
                if ((distance = unit.position.distanceSquared(super.position)) <= this.visionRange * this.visionRange && (MenuScreen.difficulty != 0 || level.lineClear(super.position.x, super.position.y, unit.position.x, unit.position.y))) {
                    if (this.targetCount < 3) {
                        this.nearbyTargets[this.targetCount++] = unit;
                    } else {
                        // slot 3 holds the newcomer; one pass moves the farthest target to the end
                        this.nearbyTargets[3] = unit;

                        for (int j = 0; j < 3; ++j) {
                            if (this.nearbyTargets[j].position.distanceSquared(super.position) > this.nearbyTargets[j + 1].position.distanceSquared(super.position)) {
                                Unit temp = this.nearbyTargets[j];
                                this.nearbyTargets[j] = this.nearbyTargets[j + 1];
                                this.nearbyTargets[j + 1] = temp;
                            }
                        }
                    }
                }
            }
        }

        return this.targetCount > 0;
    }

    /**
     * Copies element by element into the existing 2 by 10 array; a source with more rows or longer
     * rows throws ArrayIndexOutOfBoundsException.
     */
    public final void setGrid(byte[][] source) {
        for (int i = 0; i < source.length; ++i) {
            for (int j = 0; j < source[i].length; ++j) {
                this.grid[i][j] = source[i][j];
            }
        }

    }

    /**
     * Picks the axis with the larger difference, ties going to x. Example: at (5,5) facing (2,4)
     * gives cx 3 and cy 1, so facing 0 with animFrame 1.
     */
    public final void faceTowards(Point point) {
        int cx = super.position.x - point.x;
        int cy = super.position.y - point.y;
        if ((cx >= 0 ? cx : cx * -1) >= (cy >= 0 ? cy : cy * -1)) {
            if (cx >= 0) {
                this.facing = 0;
                this.animFrame = 1;
            } else {
                this.facing = 2;
                this.animFrame = 0;
            }
        } else if (cy >= 0) {
            this.facing = 1;
            this.animFrame = 3;
        } else {
            this.facing = 3;
            this.animFrame = 2;
        }

    }

    public final boolean isAlive() {
        return this.health > 0;
    }

    /**
     * Repeats executeCommand's range and cost checks without messages or spending moves, and only
     * for orders of kind 4.
     */
    public final boolean canAttack(Point point) {
        Cell cell = (Cell) this.commands.elementAt(this.currentIndex);
        if (cell.kind == 4) {
            if (Point.isqrt(point.distanceSquared(super.position)) > cell.rangeLimit) {
                return false;
            } else if (this.movesLeft < cell.cost) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
