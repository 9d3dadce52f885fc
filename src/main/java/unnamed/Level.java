/*
 * Holds one loaded map and the logic that runs on it: a grid of packed 16-bit tiles, the units,
 * items and scripted triggers, and scratch buffers for path finding. load reads size, tiles,
 * triggers, units and items from a DataReader, then fills the passable and solid lookup tables and
 * sets the occupied, fog and bit-3 flags before choosing a selected unit. Routes take two calls in
 * order: floodDistances writes step counts into distanceMap, then computePath walks back from a
 * target to fill a unit's command queue. advanceRoute uses both, with a recursive scored search,
 * to plan moves for units whose unitType is not 0. tickActiveUnit, tickUnitTimer, advanceAttack,
 * advanceBlast and advanceHit add scrollStep to progress counters, and writeState and readState
 * save and reload progress, readState reloading the level first.
 */
package unnamed;

import Main.Main;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Tiles, distanceMap and the flood buffers are indexed [x][y] in tile units, while centerView sets
 * the cursor and view origin in doubled coordinates (tile x times 2).
 */
public final class Level
{

  // Tile bit layout: terrain (bits 0-1), layer (bits 2-3), state (bit 4),
  // value (bits 5-8), path marker (bits 9-11) and three flag bits.
  public static final int MASK_TERRAIN = 3;

  public static final int SHIFT_TERRAIN = 0;
  public static final int SHIFT_LAYER = 2;
  public static final int SHIFT_STATE = 4;
  public static final int SHIFT_VALUE = 5;
  public static final int SHIFT_PATH = 9;
  /**
   * These flags are bits 12, 13 and 14, outside the 1024-entry range that isPassable and isSolid
   * index, so setting or clearing them never changes those lookups.
   */
  public static final int FLAG_FOG = 4096;
  public static final int FLAG_OCCUPIED = 8192;
  public static final int FLAG_ROUTE = 16384;

  /**
   * Added to a progress counter on each tick; counters finish at 100, so with 25 a counter takes
   * four ticks.
   */
  public static int scrollStep = 25;
  /**
   * Indexed by the low ten bits of a tile and refilled by load for every value 0 to 1023; bit 9
   * plays no part in the rules, so two entries that differ only in it always agree.
   */
  public static final boolean[] solidFlags = new boolean[1024];
  public static final boolean[] passableFlags = new boolean[1024];

  /**
   * Packed cells as tiles[x][y], levelWidth by levelHeight, as returned by readTiles.
   */
  public short[][] tiles;
  /**
   * Current breadth-first frontier as (x, y) byte pairs; expandFront may swap in a longer array,
   * so a reference held across floodDistances can go stale.
   */
  public byte[][] pathSteps;
  /**
   * Holds a copy of the previous frontier while expandFront writes the next one into pathSteps; it
   * is kept at least as long as pathSteps.
   */
  public byte[][] pathScratch;
  public int levelWidth;
  public int levelHeight;
  public Unit[] units;
  public Vector selectedUnits;
  public Vector items;
  public int storyEntry;
  public int briefing;
  /**
   * -2 for blocked or off-limits cells, -1 for cells not reached, otherwise the step count from
   * the last flood start.
   */
  public byte[][] distanceMap;
  /**
   * View origin in doubled tile coordinates; it is subtracted from tile times 2 before
   * isoToScreen.
   */
  public int originX;
  public int originY;
  public int viewX;
  public int viewY;
  public int cursorX;
  public int cursorY;
  public Point cursor;
  public Unit selectedUnit;
  public Unit activeUnit = null;
  public boolean cancelRequested = false;
  public boolean changed = false;
  public boolean paused = false;
  public int turnCounter;
  /**
   * -1 until a type 7 trigger runs; after that it holds the value of the latest one.
   */
  public int pendingAction;
  public int money;
  public boolean needsRedraw = true;

  /**
   * Lines of the message box set by showMessage; messageStartTime records when it was shown.
   */
  public static String[] messages = new String[2];
  public static boolean messageShown = false;
  public static long messageStartTime;

  /**
   * Per search depth: row 0 the chosen slot, row 1 the target index, and hintScores that step's
   * score. Ten entries bound the depth, which searchHints limits by the unit's grid width.
   */
  public byte[][] hintTypes = new byte[2][10];
  public int[] hintScores = new int[10];
  public int bestScore;

  /**
   * Rounded distance from searchTile to each nearby target, recomputed whenever searchTile
   * changes; it has three entries, so targetCount must not exceed 3.
   */
  private int[] searchDirs = new int[3];
  private Point searchTile = new Point();
  private Unit searchUnit;
  private Vector searchPath;
  private int searchDepth;
  /**
   * Number of targets the searched unit found; searchIndex is the target whose path is being
   * explored, and nextUnitIndex and currentUnit track advanceRoute's walk through units.
   */
  public int searchUnitCount;
  public int searchIndex;
  public int nextUnitIndex;
  public Unit currentUnit;
  /**
   * True while currentUnit follows a plan chosen by the scoring search rather than a plain route.
   */
  public boolean unitMoving;

  /**
   * Entries 0-3 are the orthogonal steps and 4-7 the diagonals; loops take the first 4, or 8 when
   * MenuScreen.level is 0. The last entry is no move.
   */
  public static final int[][] neighbourOffsets = {
    {0, 1}, {0, -1}, {1, 0}, {-1, 0}, {-1, -1}, {-1, 1}, {1, -1}, {1, 1}, {0, 0}
  };

  public static final int cellType(int cell)
  {
    return (cell >> SHIFT_TERRAIN) & MASK_TERRAIN;
  }

  public static final int cellLayer(int cell)
  {
    return (cell >> SHIFT_LAYER) & 3;
  }

  public static final int cellState(int cell)
  {
    return (cell >> SHIFT_STATE) & 1;
  }

  public static final int cellValue(int cell)
  {
    return (cell >> SHIFT_VALUE) & 15;
  }

  /**
   * Reads bits 9-11; readSpawns stores 7 there on trigger cells, and readUnits stores 5 under dead
   * units when restoring.
   */
  public static final int cellExtra(int cell)
  {
    return (cell >> SHIFT_PATH) & 7;
  }

  public static final boolean isFogged(int cell)
  {
    if ((cell & FLAG_FOG) > 0)
    {
      return true;
    }
    return false;
  }

  public static final boolean isOccupied(int cell)
  {
    if ((cell & FLAG_OCCUPIED) > 0)
    {
      return true;
    }
    return false;
  }

  public static final boolean isOnRoute(int cell)
  {
    if ((cell & FLAG_ROUTE) > 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Tests bit 2 (value 4), which is also the low bit of the layer field.
   */
  public static final boolean isFlagged(int cell)
  {
    if ((cell & 4) > 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Tests bit 3 (value 8), the high bit of the layer field and the bit setFlagged writes.
   */
  public static final boolean hasCoin(int cell)
  {
    if ((cell & 8) > 0)
    {
      return true;
    }
    return false;
  }

  public static final boolean isPassable(int cell)
  {
    // As in isSolid, the table is built from bits 0-8, the value field included.
    return passableFlags[cell & 1023];
  }

  public static final boolean isSolid(int cell)
  {
    return solidFlags[cell & 1023];
  }

  /**
   * -3585 is the complement of 3584, which covers bits 9-11, so the old marker is cleared before
   * extra is shifted in; extra 7 sets all three bits, and values above 7 would reach the flag
   * bits.
   */
  public static final short packCell(int cell, int extra)
  {
    return (short) ((cell & -3585) | (extra << SHIFT_PATH));
  }

  /**
   * -481 is the complement of 480, which covers bits 5-8, so the old value is replaced; value must
   * lie in 0-15 to stay inside the field.
   */
  public static final short withValue(short cell, byte value)
  {
    return (short) ((cell & -481) | (value << SHIFT_VALUE));
  }

  /**
   * Neither this setter nor the ones below check bounds; pos must lie on the map.
   */
  public final void setFogged(Point pos, boolean on)
  {
    if (on)
    {
      tiles[pos.x][pos.y] |= FLAG_FOG;
    }
    else
    {
      // -FLAG_FOG - 1 equals ~FLAG_FOG, so only that bit is cleared.
      tiles[pos.x][pos.y] &= -FLAG_FOG - 1;
    }
  }

  public final void setOccupied(Point pos, boolean on)
  {
    if (on)
    {
      tiles[pos.x][pos.y] |= FLAG_OCCUPIED;
    }
    else
    {
      tiles[pos.x][pos.y] &= -FLAG_OCCUPIED - 1;
    }
  }

  public final void setOnRoute(Point pos, boolean on)
  {
    if (on)
    {
      tiles[pos.x][pos.y] |= FLAG_ROUTE;
    }
    else
    {
      tiles[pos.x][pos.y] &= -FLAG_ROUTE - 1;
    }
  }

  /**
   * Writes bit 3 (value 8), the bit hasCoin reads, not the one isFlagged tests; -9 clears only
   * that bit.
   */
  public final void setFlagged(Point pos, boolean on)
  {
    if (on)
    {
      tiles[pos.x][pos.y] |= 8;
    }
    else
    {
      tiles[pos.x][pos.y] &= -9;
    }
  }
  /**
   * Set by openLevelStream and written first by writeState, so readState can reload the same
   * level.
   */
  public GameCanvas game;
  public int currentLevel;

  /**
   * Only selectedUnits is created here; tiles, units, items and spawns stay null until load runs.
   */
  public Level(GameCanvas game)
  {
    selectedUnits = new Vector();
    this.game = game;
  }

  /**
   * Resolves the resource name through Main.levelFiles and Main.loadString and wraps the stream
   * for load.
   */
  public final DataReader openLevelStream(int level)
  {
    currentLevel = level;
    return new DataReader(getClass().getResourceAsStream(Main.loadString(Main.levelFiles[level])));
  }

  /**
   * The reading order is fixed: width, height, tiles, briefing, triggers, then units and items.
   * Exceptions while reading are swallowed and the method goes on with whatever was read. The
   * lookup tables, occupied and fog bits and the selection are built only afterwards, because they
   * depend on tiles, units and items.
   */
  public final void load(DataReader reader, boolean useBackup, DataReader backup)
  {
    clearLevel();
    paused = false;
    pendingAction = -1;
    turnCounter = 0;
    try
    {
      levelWidth = reader.readByte();
      levelHeight = reader.readByte();
      tiles = reader.readTiles();
      Random random = new Random();
      int x = 0;
      while (x < levelWidth)
      {
        int y = 0;
        while (y < levelHeight)
        {
          int amount;
          // random.nextInt() can be negative, so the remainder is -1, 0 or 1 and only 1 passes:
          // about one layer-3 cell in four with a non-zero value gains 3, capped at 15, so 5
          // becomes 8 and 14 becomes 15.
          if (cellLayer(tiles[x][y]) == 3 && random.nextInt() % 2 > 0 && (amount = cellValue(tiles[x][y])) > 0)
          {
            amount = Math.min(amount + 3, 15);
            tiles[x][y] = withValue(tiles[x][y], (byte) amount);
          }
          y++;
        }
        x++;
      }
      briefing = reader.readInt();
      // storyEntry starts out equal to briefing.
      storyEntry = briefing;
      readSpawns(reader);
      // On restore, units and items come from the save stream with their extra data, while tiles
      // and triggers still come from the level file.
      readUnits(useBackup ? backup : reader, useBackup);
    }
    catch (Exception ex)
    {
    }
    try
    {
      // Closes the level stream; on restore the save stream stays open for readState to continue.
      reader.close();
    }
    catch (Exception ex)
    {
    }
    cursorX = 10;
    cursorY = 10;
    originX = 0;
    originY = 0;
    // Initial frontier capacity is four times the longer side plus one, for example 84 pairs on a
    // 20 by 12 map; expandFront grows it if a flood needs more.
    int maxLength = (levelWidth >= levelHeight ? (levelWidth + 1) * 2 : (levelHeight + 1) * 2) * 2;
    pathSteps = new byte[maxLength][2];
    pathScratch = new byte[maxLength][2];
    distanceMap = new byte[levelWidth][levelHeight];
    // Precompute passability and solidity for every possible low tile value.
    for (int cell = 0; cell < 1024; cell++)
    {
      boolean passable = true;
      boolean solid = false;
      // Type 3 cells stay passable and not solid while bit 2 is clear; with it set they are
      // impassable, and solid only when the value is 6 or less. For other types, layers 1 and 3
      // with a non-zero value are impassable and solid, layer 0 with a non-zero value stays
      // passable but is solid, and layer 2 or a zero value keeps the defaults.
      if (cellType(cell) == 3)
      {
        if (isFlagged(cell))
        {
          if (cellValue(cell) > 6)
          {
            passable = false;
            solid = false;
          }
          else
          {
            passable = false;
            solid = true;
          }
        }
      }
      else
      {
        int layer;
        if ((layer = cellLayer(cell)) == 1)
        {
          if (cellValue(cell) != 0)
          {
            passable = false;
            solid = true;
          }
        }
        else if (layer == 0)
        {
          if (cellValue(cell) != 0)
          {
            passable = true;
            solid = true;
          }
        }
        else if (layer == 3 && cellValue(cell) != 0)
        {
          passable = false;
          solid = true;
        }
      }
      passableFlags[cell] = passable;
      solidFlags[cell] = solid;
    }
    // Items and units on the map get the occupied bit, units whatever their health; positions off
    // the map are skipped.
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item;
      if ((item = (Cell) enumeration.nextElement()) != null && item.position.inBounds(levelWidth, levelHeight))
      {
        setOccupied(item.position, true);
      }
    }
    for (int i = 0; i < units.length; i++)
    {
      if (units[i].position.inBounds(levelWidth, levelHeight))
      {
        setOccupied(units[i].position, true);
      }
    }
    // Every tile starts with the fog bit set. revealFog then clears it within sight of
    // unitType 0 units.
    Point pos = new Point(0, 0);
    while (pos.x < levelWidth)
    {
      pos.y = 0;
      while (pos.y < levelHeight)
      {
        setFogged(pos, true);
        pos.y++;
      }
      pos.x++;
    }
    // On restore, readState overwrites every fog bit right after load returns.
    if (!useBackup)
    {
      revealFog(true);
    }
    // markFlaggedCells needs units, and the selection below needs selectedUnits refreshed first.
    markFlaggedCells();
    refreshSelection();
    // The first unit with attacked set becomes selected; setSelectedUnit also rebuilds its route,
    // which needs the distance buffers allocated above.
    for (byte index = 0; index < units.length; index++)
    {
      if (units[index].attacked)
      {
        setSelectedUnit(units[index]);
        break;
      }
    }
    // Triggers of types 2, 5 and 6 list unit ids in params; each such unit whose unitType is not 0
    // starts with turnEnded set, and ids with no unit are ignored.
    for (int i = 0; i < spawns.length; i++)
    {
      if (spawns[i].effectType == 2 || spawns[i].effectType == 6 || spawns[i].effectType == 5)
      {
        for (int j = 0; j < spawns[i].params.length; j++)
        {
          Unit unit;
          if ((unit = unitById(spawns[i].params[j])) != null && unit.unitType != 0)
          {
            unit.turnEnded = true;
          }
        }
      }
    }
    changed = true;
  }

  public final void clearLevel()
  {
    // Only map data is dropped; units and selectedUnits keep their references until the next read.
    spawns = null;
    tiles = null;
    items = null;
    pathSteps = null;
    pathScratch = null;
    distanceMap = null;
    System.gc();
  }
  /**
   * Level triggers filled by readSpawns and searched by effectId in triggerAction; entries chain
   * to others through extraX and extraY.
   */
  public Effect[] spawns;

  /**
   * The count is read as a short. A trigger whose x or y is -1 has no cell; the others mark their
   * tile's bits 9-11 with 7, so tiles must be read first. An exception leaves the remaining
   * entries null.
   */
  public final void readSpawns(DataReader reader)
  {
    try
    {
      short count = reader.readShort();
      spawns = new Effect[count];
      for (int i = 0; i < count; i++)
      {
        spawns[i] = new Effect();
        spawns[i].readFrom(reader);
        if (spawns[i].position.x != -1 && spawns[i].position.y != -1)
        {
          tiles[spawns[i].position.x][spawns[i].position.y] = packCell(tiles[spawns[i].position.x][spawns[i].position.y], 7);
        }
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * withExtra is true only on restore: each unit then reads extra state, and one with health 0 or
   * less marks its cell's bits 9-11 with 5. The item list follows the units in the same stream.
   */
  public final void readUnits(DataReader reader, boolean withExtra)
  {
    try
    {
      short count = reader.readShort();
      units = new Unit[count];
      for (int i = 0; i < count; i++)
      {
        units[i] = new Unit();
        units[i].readFrom(reader);
        if (withExtra)
        {
          units[i].readExtra(reader);
          if (units[i].health <= 0)
          {
            tiles[units[i].position.x][units[i].position.y] = packCell(tiles[units[i].position.x][units[i].position.y], 5);
          }
        }
      }
      items = Cell.readList(reader);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * unit must not be null, because finishSelectedMove reads its command queue.
   */
  public final void setSelectedUnit(Unit unit)
  {
    selectedUnit = unit;
    finishSelectedMove();
  }

  /**
   * Recomputes the occupied bit of pos from what stands there and reports whether anything
   * remains. Units count whatever their health.
   */
  private boolean markOccupied(Point pos)
  {
    // Called after something leaves pos, so that another item or unit still standing there keeps
    // the bit.
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item;
      if ((item = (Cell) enumeration.nextElement()) != null && item.position.equals(pos))
      {
        setOccupied(pos, true);
        return true;
      }
    }
    for (int i = 0; i < units.length; i++)
    {
      if (units[i].position.equals(pos))
      {
        setOccupied(pos, true);
        return true;
      }
    }
    setOccupied(pos, false);
    return false;
  }

  /**
   * Clears the fog bit in a disc around the selected unit, or around every unitType 0 unit when
   * all is true or nothing is selected. Offsets run from -radius to radius-1, so radius 3 at x 10
   * reveals x 7 to 12.
   */
  public final void revealFog(boolean all)
  {
    Point pos = new Point();
    if (!all && selectedUnit != null)
    {
      int radius;
      for (int dx = -(radius = selectedUnit.visionRange); dx < radius; dx++)
      {
        for (int dy = -radius; dy < radius; dy++)
        {
          pos.set(dx + selectedUnit.position.x, dy + selectedUnit.position.y);
          // The disc test is inclusive: with radius 3, offset (2, 2) gives 8 and passes, while
          // (-3, -1) gives 10 and fails.
          if (pos.inBounds(levelWidth, levelHeight) && dx * dx + dy * dy <= radius * radius)
          {
            setFogged(pos, false);
          }
        }
      }
    }
    else
    {
      for (int i = 0; i < units.length; i++)
      {
        Unit unit;
        if ((unit = units[i]).unitType == 0)
        {
          int radius;
          for (int dx = -(radius = unit.visionRange); dx < radius; dx++)
          {
            for (int dy = -radius; dy < radius; dy++)
            {
              pos.set(dx + unit.position.x, dy + unit.position.y);
              if (pos.inBounds(levelWidth, levelHeight) && dx * dx + dy * dy <= radius * radius)
              {
                setFogged(pos, false);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Rebuilds the route bit as an overlay of the selected unit's queue 0, leaving out the cell the
   * unit stands on.
   */
  public final void clearMarks()
  {
    Point pos = new Point(0, 0);
    while (pos.x < levelWidth)
    {
      pos.y = 0;
      while (pos.y < levelHeight)
      {
        // Every route bit is cleared first, so cells that dropped out of the queue lose their
        // mark.
        setOnRoute(pos, false);
        pos.y++;
      }
      pos.x++;
    }
    if (selectedUnit != null)
    {
      Enumeration enumeration = selectedUnit.commandQueues[0].elements();
      while (enumeration.hasMoreElements())
      {
        Point other = (Point) enumeration.nextElement();
        if (!selectedUnit.position.equals(other))
        {
          setOnRoute(other, true);
        }
      }
    }
    needsRedraw = true;
  }

  /**
   * Sets bit 3 on every type 3 cell, then, for each unitType 0 unit standing on a type 3 cell,
   * clears it across the four-connected type 3 region around that unit. The hasCoin test then only
   * skips units whose region an earlier unit already cleared.
   */
  public final void markFlaggedCells()
  {
    Point pos = new Point(0, 0);
    while (pos.x < levelWidth)
    {
      pos.y = 0;
      while (pos.y < levelHeight)
      {
        if (cellType(tiles[pos.x][pos.y]) == 3)
        {
          setFlagged(pos, true);
        }
        pos.y++;
      }
      pos.x++;
    }
    for (int i = 0; i < units.length; i++)
    {
      if (units[i].unitType == 0 && cellType(tiles[units[i].position.x][units[i].position.y]) == 3 && hasCoin(tiles[units[i].position.x][units[i].position.y]))
      {
        floodFlag(units[i].position);
      }
    }
  }

  // Clears the flag on the connected region of matching tiles around pos.
  private void floodFlag(Point pos)
  {
    // The bit is cleared before recursing, so each cell is entered once and the recursion ends;
    // its depth can reach the size of the region. Only the four orthogonal neighbours are
    // followed.
    Point next = new Point();
    setFlagged(pos, false);
    for (int dir = 0; dir < 4; dir++)
    {
      next.x = pos.x + neighbourOffsets[dir][0];
      next.y = pos.y + neighbourOffsets[dir][1];
      short tile;
      if (next.inBounds(levelWidth, levelHeight) && cellType(tile = tiles[next.x][next.y]) == 3 && hasCoin(tile))
      {
        floodFlag(next);
      }
    }
  }

  /**
   * Rebuilds selectedUnits from units with attacked set, in array order. The selection moves to
   * the first of them only when the current unit lost attacked and the count changed: going from 3
   * to 2 switches, while one lost and one gained keeps the old unit.
   */
  public final void refreshSelection()
  {
    int previousCount = selectedUnits.size();
    selectedUnits.removeAllElements();
    for (int i = 0; i < units.length; i++)
    {
      if (units[i].attacked)
      {
        selectedUnits.addElement(units[i]);
      }
    }
    if (selectedUnit != null && !selectedUnit.attacked && selectedUnits.size() > 0 && previousCount != selectedUnits.size())
    {
      setSelectedUnit((Unit) selectedUnits.elementAt(0));
    }
  }

  /**
   * Returns the first unit at pos with positive health, or null.
   */
  public final Unit aliveUnitAt(Point pos)
  {
    for (int i = 0; i < units.length; i++)
    {
      Unit unit;
      if ((unit = units[i]).position.equals(pos) && unit.health > 0)
      {
        return unit;
      }
    }
    return null;
  }

  /**
   * Matches by id whatever the health; the first match wins, and null is returned if none does.
   */
  public final Unit unitById(int id)
  {
    for (int i = 0; i < units.length; i++)
    {
      Unit unit;
      if ((unit = units[i]).id == id)
      {
        return unit;
      }
    }
    return null;
  }

  /**
   * Returns the first item with id, or null.
   */
  public final Cell itemById(int id)
  {
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item;
      if ((item = (Cell) enumeration.nextElement()).id == id)
      {
        return item;
      }
    }
    return null;
  }

  /**
   * pos must be on the map. lineClear relies on this test, and through it the hint search's line
   * checks.
   */
  public final boolean canStepOnto(Point pos)
  {
    short tile;
    if (!isPassable(tile = tiles[pos.x][pos.y]))
    {
      return false;
    }
    // Only cells with the occupied bit can hold an item or unit, so all other cells are decided
    // by terrain alone.
    if (!isOccupied(tile))
    {
      return true;
    }
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item;
      if ((item = (Cell) enumeration.nextElement()) != null && item.position.equals(pos) && !item.blocksMove)
      {
        return false;
      }
    }
    for (int i = 0; i < units.length; i++)
    {
      Unit unit = units[i];
      if (unit.health > 0 && unit.position.equals(pos))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Combines the solid table with items whose blocksPath is set and units whose isAlive is true;
   * allTilesFree uses it to test planned routes.
   */
  public final boolean isSolidAt(Point pos)
  {
    short tile;
    if (isSolid(tile = tiles[pos.x][pos.y]))
    {
      return true;
    }
    if (!isOccupied(tile))
    {
      return false;
    }
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item;
      if ((item = (Cell) enumeration.nextElement()) != null && item.position.equals(pos) && item.blocksPath)
      {
        return true;
      }
    }
    for (int i = 0; i < units.length; i++)
    {
      Unit unit = units[i];
      if (unit.isAlive() && unit.position.equals(pos))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Items are added only when clear is true. With clear false nothing is added and the vector's
   * existing size is returned, or 0 when the cell is off the map or has no occupied bit.
   */
  public final int collectItemsAt(Vector vector, Point pos, boolean clear, boolean skipKind3)
  {
    if (clear)
    {
      vector.removeAllElements();
    }
    if (!pos.inBounds(levelWidth, levelHeight))
    {
      return 0;
    }
    if (!isOccupied(tiles[pos.x][pos.y]))
    {
      return 0;
    }
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item;
      // skipKind3 leaves out items whose kind is 3.
      if ((item = (Cell) enumeration.nextElement()) != null && item.position.equals(pos) && (!skipKind3 || item.kind != 3))
      {
        if (clear)
        {
          vector.addElement(item);
        }
      }
    }
    return vector.size();
  }

  /**
   * Always returns true. The item is appended even if it is already listed, its position is set
   * from pos, and no bounds check is made.
   */
  public final boolean placeItem(Cell cell, Point pos)
  {
    items.addElement(cell);
    cell.position.set(pos);
    setOccupied(pos, true);
    needsRedraw = true;
    return true;
  }

  public final boolean removeItem(Cell cell)
  {
    if (!items.removeElement(cell))
    {
      return false;
    }
    // markOccupied must run before the reset, because it reads the position the item is leaving.
    markOccupied(cell.position);
    cell.position.reset();
    needsRedraw = true;
    return true;
  }

  // Walks the line between both points and checks every cell except the start.
  public final boolean lineClear(int x1, int y1, int x2, int y2)
  {
    // Endpoints are swapped so that x never decreases. The walk stops as soon as cx or cy reaches
    // the end coordinate, so the final cell is not tested either. From (0,0) to (4,2): dx 4, dy 2,
    // half 2, and the cells tested are (1,1), (2,1) and (3,2). Equal endpoints return true without
    // any test.
    if (x1 > x2 || x1 == x2 && y1 > y2)
    {
      int swapX = x1;
      x1 = x2;
      x2 = swapX;
      int swapY = y1;
      y1 = y2;
      y2 = swapY;
    }
    Point pos = new Point(0, 0);
    int cx = x1;
    int cy = y1;
    int tx = x2;
    int ty = y2;
    int err = 0;
    int stepY = 1;
    int stepX = 1;
    int dx = tx - cx;
    int dy = ty - cy;
    if (dx < 0)
    {
      dx = -dx;
      stepX = -1;
    }
    if (dy < 0)
    {
      dy = -dy;
      stepY = -1;
    }
    if (dx >= dy)
    {
      int half = dx >> 1;
      for (; cx != tx; cx += stepX)
      {
        pos.x = cx;
        pos.y = cy;
        if ((pos.x != x1 || pos.y != y1) && !canStepOnto(pos))
        {
          return false;
        }
        if ((err += dy) >= half)
        {
          cy += stepY;
          err -= dx;
        }
      }
    }
    else
    {
      int half = dy >> 1;
      for (; cy != ty; cy += stepY)
      {
        pos.x = cx;
        pos.y = cy;
        if ((pos.x != x1 || pos.y != y1) && !canStepOnto(pos))
        {
          return false;
        }
        if ((err += dx) >= half)
        {
          cx += stepX;
          err -= dy;
        }
      }
    }
    return true;
  }

  // Breadth-first fill of step counts from the start cell into distanceMap.
  public final void floodDistances(int startX, int startY, int limit, int targetX, int targetY)
  {
    // With limit -1 the flood stops after the round in which the target cell is expanded; a
    // positive limit stops once distances up to limit are set, so 100 fills steps 1 to 100. Step
    // counts never pass 124, which keeps them within a byte.
    initDistanceMap();
    // Reset after initDistanceMap, which marks the unit standing here as blocked.
    distanceMap[startX][startY] = 0;
    pathSteps[0][0] = (byte) startX;
    pathSteps[0][1] = (byte) startY;
    int step = 1;
    int count = 1;
    int found = 0;
    while (count != 0 && found == 0)
    {
      int frontier = count;
      count = 0;
      for (int i = 0; i < frontier; i++)
      {
        // expandFront writes the next frontier into pathSteps from index 0, so the current one is
        // copied to pathScratch first.
        pathScratch[i][0] = pathSteps[i][0];
        pathScratch[i][1] = pathSteps[i][1];
      }
      for (int i = 0; i < frontier; i++)
      {
        // found only ends the loop after this round has been fully expanded.
        if (limit == -1 && targetX == pathScratch[i][0] && targetY == pathScratch[i][1])
        {
          found = 1;
        }
        count = expandFront(pathSteps, step, pathScratch[i], count);
      }
      step++;
      if (limit > 0 && step > limit || step >= 125)
      {
        break;
      }
    }
  }

  private void initDistanceMap()
  {
    // Solid tiles, items with blocksPath and units whose isAlive is true become -2 when on the
    // map; every other cell becomes -1.
    Point pos = new Point();
    while (pos.x < levelWidth)
    {
      pos.y = 0;
      while (pos.y < levelHeight)
      {
        if (isSolid(tiles[pos.x][pos.y]))
        {
          distanceMap[pos.x][pos.y] = -2;
        }
        else
        {
          distanceMap[pos.x][pos.y] = -1;
        }
        pos.y++;
      }
      pos.x++;
    }
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements())
    {
      Cell item = (Cell) enumeration.nextElement();
      Point loc = item.position;
      if (item.blocksPath && loc.inBounds(levelWidth, levelHeight))
      {
        distanceMap[loc.x][loc.y] = -2;
      }
    }
    for (int i = 0; i < units.length; i++)
    {
      Point loc = units[i].position;
      if (units[i].isAlive() && loc.inBounds(levelWidth, levelHeight))
      {
        distanceMap[loc.x][loc.y] = -2;
      }
    }
  }

  private int expandFront(byte[][] frontier, int step, byte[] from, int count)
  {
    byte fromX = from[0];
    byte fromY = from[1];
    // Eight directions when MenuScreen.level is 0, otherwise four; off-map cells read as -2 and
    // are skipped.
    for (int dir = 0; dir < (MenuScreen.level == 0 ? 8 : 4); dir++)
    {
      int nx = fromX + neighbourOffsets[dir][0];
      int ny = fromY + neighbourOffsets[dir][1];
      int cost;
      if ((cost = distanceAt(nx, ny)) == -1)
      {
        distanceMap[nx][ny] = (byte) step;
        // Grow both frontier buffers by one entry when full.
        if (frontier.length - 1 == count)
        {
          // Growth happens while one free slot is left. pathScratch grows together with pathSteps
          // because floodDistances copies every frontier entry into it.
          int length;
          byte[][] grown = new byte[(length = frontier.length) + 1][2];
          for (int k = 0; k < length; k++)
          {
            grown[k][0] = pathSteps[k][0];
            grown[k][1] = pathSteps[k][1];
          }
          pathSteps = grown;
          byte[][] scratch = new byte[length + 1][2];
          for (int k = 0; k < length; k++)
          {
            scratch[k][0] = pathScratch[k][0];
            scratch[k][1] = pathScratch[k][1];
          }
          pathScratch = scratch;
          frontier = pathSteps;
        }
        frontier[count][0] = (byte) nx;
        frontier[count][1] = (byte) ny;
        count++;
      }
    }
    return count;
  }

  /**
   * Off-map coordinates read as -2, the same as blocked cells.
   */
  private int distanceAt(int x, int y)
  {
    if (x >= 0 && x < levelWidth && y >= 0 && y < levelHeight)
    {
      return distanceMap[x][y];
    }
    return -2;
  }

  /**
   * Needs distanceMap flooded from the unit's position. A reached target (distance 0 or more) is
   * stored first as the same Point object. Otherwise the orthogonal neighbour with the lowest step
   * count stands in, and the call fails with an empty queue if none was reached or if that
   * neighbour is the unit's own cell. The queue runs from the target back to the cell next to the
   * start.
   */
  public final boolean computePath(Unit unit, Point target, int index)
  {
    int steps = 0;
    int x = target.x;
    int y = target.y;
    int dist;
    if ((dist = distanceAt(x, y)) != -2 && dist != -1)
    {
      unit.commandQueues[index].removeAllElements();
      unit.commandQueues[index].addElement(target);
    }
    else
    {
      int best = 5000;
      int bestX = x;
      int bestY = y;
      for (int dir = 0; dir < 4; dir++)
      {
        int nx = x + neighbourOffsets[dir][0];
        int ny = y + neighbourOffsets[dir][1];
        int nd;
        if ((nd = distanceAt(nx, ny)) != -2 && nd != -1 && nd < best)
        {
          bestX = nx;
          bestY = ny;
          best = nd;
        }
      }
      unit.commandQueues[index].removeAllElements();
      if (best == 5000)
      {
        return false;
      }
      dist = distanceAt(bestX, bestY);
      x = bestX;
      y = bestY;
      if (unit.position.x == x && unit.position.y == y)
      {
        unit.commandQueues[index].removeAllElements();
        return false;
      }
      unit.commandQueues[index].addElement(new Point(x, y));
    }
    // Trace back along decreasing step counts towards the start.
    for (int step = 0; step < dist; step++)
    {
      // Step 0, the start, is never added. With dist 3 the loop adds a cell at 2 and one at 1,
      // then finds nothing it may add, so the queue is target, 2, 1. If no neighbour matches at
      // some step, the position stays and the method still returns true.
      for (int dir = 0; dir < (MenuScreen.level == 0 ? 8 : 4); dir++)
      {
        int nx = x + neighbourOffsets[dir][0];
        int ny = y + neighbourOffsets[dir][1];
        int nd;
        if ((nd = distanceAt(nx, ny)) != -2 && nd != -1 && nd == dist - step - 1 && nd != 0)
        {
          unit.commandQueues[index].addElement(new Point(nx, ny));
          x = nx;
          y = ny;
          break;
        }
      }
    }
    return true;
  }

  /**
   * For each pushed unit knockbackY rises by 15 per call; starting from 0 it passes 100 on the
   * seventh call, which ends the push and releases GameCanvas.busy.
   */
  public final void updateSpawnTimers()
  {
    for (int i = 0; i < units.length; i++)
    {
      if (units[i].pushed)
      {
        units[i].knockbackY += 15;
        if (units[i].knockbackY >= 100)
        {
          units[i].pushed = false;
          GameCanvas.busy = false;
        }
      }
    }
  }

  public final void tickActiveUnit()
  {
    // activeUnit must be set. Once stepProgress reaches 100 the unit moves onto its path cell, and
    // fog opens around selectedUnit, which revealFog(false) uses rather than activeUnit.
    activeUnit.stepProgress += scrollStep;
    if (activeUnit.stepProgress >= 100)
    {
      relocateUnit(activeUnit, true);
      revealFog(false);
      // cancelRequested short-circuits startStep. While startStep returns true, stepProgress stays
      // at 100 or more and each later tick relocates again.
      if (cancelRequested || !activeUnit.startStep(0, true, true))
      {
        // The move chain is over: the route overlay and bit 3 are rebuilt and progress reset. In
        // MenuScreen.level 1 the final position is sent through game.session, and a failed send is
        // ignored.
        clearMarks();
        markFlaggedCells();
        activeUnit.stepProgress = 0;
        if (MenuScreen.level == 1)
        {
          try
          {
            game.session.send(2, activeUnit, activeUnit.position, activeUnit.siegeCount);
          }
          catch (IOException ex)
          {
          }
        }
        if (cancelRequested)
        {
          finishSelectedMove();
        }
        // Clearing activeUnit and busy ends the move; tickActiveUnit must not run again until a
        // new activeUnit is set.
        activeUnit = null;
        cancelRequested = false;
        GameCanvas.busy = false;
      }
    }
  }

  /**
   * Returns true while the unit is still stepping toward unit.path, and false if unit is null,
   * already there, or just relocated on reaching 100; this relocation does not recenter the view.
   */
  public final boolean tickUnitTimer(Unit unit)
  {
    if (unit != null && !unit.position.equals(unit.path))
    {
      unit.stepProgress += scrollStep;
      if (unit.stepProgress >= 100)
      {
        relocateUnit(unit, false);
        return false;
      }
      return true;
    }
    return false;
  }

  public final void relocateUnit(Unit unit, boolean recenter)
  {
    // A copy is needed because unit.position is changed in place on the next line.
    Point from = new Point(unit.position);
    unit.position.set(unit.path);
    // The old cell is rechecked rather than cleared, since an item or another unit may still stand
    // there.
    markOccupied(from);
    setOccupied(unit.position, true);
    if (recenter)
    {
      // Converts to screen space the same way as showMessage; the view recenters when the unit
      // lands within 16 pixels of the left edge, 8 of the right, 4 of the bottom, or at or above
      // the top.
      Point mirror = new Point(unit.position.x * 2 - originX, unit.position.y * 2 - originY);
      Point screen = new Point();
      GameRenderer.isoToScreen(mirror, screen);
      if (screen.x < 16 || screen.x >= GameRenderer.screenWidth - 8 || screen.y >= GameRenderer.screenHeight - 4 || screen.y <= 0)
      {
        centerView(unit.position, true);
      }
    }
  }

  /**
   * Each advance method adds scrollStep and clears its flag at 100, returning true while it
   * was running. Only advanceHit releases GameCanvas.busy.
   */
  public final boolean advanceAttack()
  {
    if (game.gameState.hasStart)
    {
      game.gameState.phase += scrollStep;
      if (game.gameState.phase >= 100)
      {
        game.gameState.hasStart = false;
      }
      return true;
    }
    return false;
  }

  public final boolean advanceBlast()
  {
    if (game.gameState.blastShown)
    {
      game.gameState.blastProgress += scrollStep;
      if (game.gameState.blastProgress >= 100)
      {
        game.gameState.blastShown = false;
      }
      return true;
    }
    return false;
  }

  public final boolean advanceHit()
  {
    if (game.gameState.hasEnd)
    {
      game.gameState.timer += scrollStep;
      if (game.gameState.timer >= 100)
      {
        game.gameState.hasEnd = false;
        GameCanvas.busy = false;
      }
      return true;
    }
    return false;
  }

  public final void showMessage(String[] lines, Point pos, boolean avoidPosition)
  {
    // Messages are suppressed in MenuScreen.level 1 while gameState.mode is 6.
    if (MenuScreen.level == 1 && game.gameState.mode == 6)
    {
      return;
    }
    messages = lines;
    GameRenderer.boxX = GameRenderer.screenWidth / 2 - GameRenderer.boxWidth / 2;
    messageShown = true;
    messageStartTime = System.currentTimeMillis();
    // Height is lineSpacing times (230 plus 90 per line) over 100; two lines at spacing 10 give 10
    // * 410 / 100 = 41.
    GameRenderer.boxHeight = GameRenderer.lineSpacing * (110 + messages.length * 90 + 120) / 100;
    if (avoidPosition)
    {
      Point mirror = new Point(pos.x * 2 - originX, pos.y * 2 - originY);
      Point screen = new Point();
      GameRenderer.isoToScreen(mirror, screen);
      // A position more than 32 pixels below mid-screen puts the box at the top; that early return
      // skips setting needsRedraw.
      if (screen.y > GameRenderer.screenHeight / 2 + 32)
      {
        GameRenderer.boxY = 2;
        return;
      }
    }
    GameRenderer.boxY = GameRenderer.screenHeight - GameRenderer.boxHeight - 2;
    needsRedraw = true;
  }

  // Recursively tries action sequences within the budget and keeps the best total score.
  private void searchHints(int budget, int depth)
  {
    // searchTile is where the unit would stand, depth how many path cells it has walked, and
    // searchDepth the plan length. Slot siegeCount means one step along the path, costing 2 and
    // scoring -20; the other slots are commands, tried on every target within rangeLimit and a
    // clear line. A call that tries nothing is a leaf. Depth is capped by currentUnit's grid
    // width, and scoreUnitSearch is only called with currentUnit, so this is the searched unit.
    int found = 1;
    if (searchDepth < currentUnit.grid[0].length)
    {
      for (int slot = 0; slot < searchUnit.siegeCount + 1; slot++)
      {
        if (slot == searchUnit.siegeCount)
        {
          if (budget >= 2 && depth < searchPath.size())
          {
            hintScores[searchDepth] = -20;
            hintTypes[0][searchDepth] = (byte) slot;
            // computePath stores the path target-first, so counting back from the end takes the
            // cell nearest the unit first.
            searchTile = (Point) searchPath.elementAt(searchPath.size() - 1 - depth);
            for (int k = 0; k < searchUnitCount; k++)
            {
              searchDirs[k] = Point.isqrt(searchTile.distanceSquared(searchUnit.nearbyTargets[k].position));
            }
            found = 0;
            searchDepth++;
            searchHints(budget - 2, depth + 1);
            searchDepth--;
            // Restores searchTile and the distances to where the unit stood before the step, so
            // later slots at this depth start from there.
            if (depth > 0)
            {
              searchTile = (Point) searchPath.elementAt(searchPath.size() - 1 - (depth - 1));
            }
            else
            {
              searchTile = searchUnit.position;
            }
            for (int k = 0; k < searchUnitCount; k++)
            {
              searchDirs[k] = Point.isqrt(searchTile.distanceSquared(searchUnit.nearbyTargets[k].position));
            }
          }
        }
        else
        {
          Cell cell = (Cell) searchUnit.commands.elementAt(slot);
          // Scope is checked, nothing is spent, so one command may repeat within a sequence while
          // the budget allows.
          if (budget >= cell.cost && cell.scope != 0)
          {
            for (int k = 0; k < searchUnitCount; k++)
            {
              Unit target = searchUnit.nearbyTargets[k];
              if (cell.rangeLimit >= searchDirs[k] && lineClear(searchTile.x, searchTile.y, target.position.x, target.position.y))
              {
                // A command scores -10 per cost plus calcDamage, for example cost 3 and damage 40
                // give -30 + 40 = 10.
                hintScores[searchDepth] = cell.cost * -10;
                hintScores[searchDepth] += target.calcDamage(cell, searchDirs[k], searchUnit, 0);
                if (cell.scope == 0)
                {
                  Point loc = target.position;
                  for (int j = 0; j < units.length; j++)
                  {
                    Unit other = units[j];
                    if (loc.distanceSquared(other.position) <= 4 && other.health > 0)
                    {
                      hintScores[searchDepth] += other.calcDamage(cell, searchDirs[k], searchUnit, 0);
                    }
                  }
                }
                hintTypes[0][searchDepth] = (byte) slot;
                hintTypes[1][searchDepth] = (byte) k;
                found = 0;
                searchDepth++;
                searchHints(budget - cell.cost, depth);
                searchDepth--;
              }
            }
          }
        }
      }
    }
    if (found != 0)
    {
      // A leaf sums the scores of its steps and replaces bestScore only when the sum is higher.
      int total = 0;
      for (int k = 0; k < searchDepth; k++)
      {
        total += hintScores[k];
      }
      if (total > bestScore)
      {
        bestScore = total;
        // flags becomes the plan length, grid the chosen slots and targets, and timer the command
        // queue (searchIndex + 1) that the steps follow.
        searchUnit.flags = searchDepth;
        searchUnit.setGrid(hintTypes);
        searchUnit.timer = searchIndex + 1;
      }
    }
  }

  /**
   * distanceMap must already be flooded from the unit. For each nearby target a path is built into
   * queue i + 1 and searched with movesLeft as the budget. bestScore starts at Integer.MIN_VALUE,
   * so the first leaf, even one with no actions and a total of 0, is stored. A failed path leaves
   * its queue empty, so only commands from the start cell are tried.
   */
  private int scoreUnitSearch(Unit unit)
  {
    searchUnit = unit;
    searchUnitCount = unit.targetCount;
    bestScore = Integer.MIN_VALUE;
    searchIndex = 0;
    while (searchIndex < searchUnitCount)
    {
      computePath(unit, unit.nearbyTargets[searchIndex].position, searchIndex + 1);
      searchPath = searchUnit.commandQueues[searchIndex + 1];
      searchTile = searchUnit.position;
      for (int k = 0; k < searchUnitCount; k++)
      {
        searchDirs[k] = Point.isqrt(searchTile.distanceSquared(searchUnit.nearbyTargets[k].position));
      }
      searchDepth = 0;
      searchHints(unit.movesLeft, 0);
      searchIndex++;
    }
    return bestScore;
  }

  /**
   * Walks units from nextUnitIndex, skipping unitType 0 and units with health exactly 0, and gives
   * each a plan until its movesLeft is spent. Returns false when a plan is ready, either from the
   * search or a single path step, and true once every unit is done. resetUnitProgress restarts the
   * walk.
   */
  public final boolean advanceRoute()
  {
    boolean done = false;
    while (true)
    {
      if (currentUnit == null)
      {
        if (nextUnitIndex < units.length)
        {
          if (units[nextUnitIndex].unitType != 0 && units[nextUnitIndex].health != 0)
          {
            currentUnit = units[nextUnitIndex];
            unitMoving = false;
            // Limit 100 with no target fills every cell reachable within 100 steps.
            floodDistances(currentUnit.position.x, currentUnit.position.y, 100, -1, -1);
            continue;
          }
          nextUnitIndex++;
          continue;
        }
        done = true;
      }
      else
      {
        // A spent unit is dropped and the walk moves on to the next index.
        if (currentUnit.movesLeft <= 0)
        {
          currentUnit = null;
          nextUnitIndex++;
          continue;
        }
        // While the unit is not moving, findTargets runs again on every call. The plan is used
        // only if its score beats stateInfo.timeout; otherwise flags is 0 and the unit falls back
        // to routing.
        if (!unitMoving && currentUnit.unitType == 1 && currentUnit.findTargets(this))
        {
          floodDistances(currentUnit.position.x, currentUnit.position.y, 100, -1, -1);
          currentUnit.planStep = 0;
          if (scoreUnitSearch(currentUnit) > currentUnit.stateInfo.timeout)
          {
            unitMoving = true;
          }
          else
          {
            currentUnit.flags = 0;
          }
        }
        if (unitMoving)
        {
          // The plan is finished when planStep reaches flags; zeroing movesLeft makes the next
          // pass move to the next unit.
          if (currentUnit.planStep >= currentUnit.flags)
          {
            currentUnit.movesLeft = 0;
            continue;
          }
        }
        else
        {
          if (currentUnit.commandQueues[0].size() <= 0)
          {
            Point target = null;
            int best = Integer.MAX_VALUE;
            int bestIndex = 0;
            // kind picks the route target: 1 takes a cell from stateInfo, 3 the nearest alive
            // unit of type stateInfo.value, 4 the weakest such unit, 5 the unit whose id is
            // stateInfo.delay. Any other id, or no such unit, leaves the unit without a target.
            switch (currentUnit.stateInfo.kind)
            {
              case 1:
                // nextWaypoint returning the unit's own cell means there is nowhere to go.
                if ((target = currentUnit.stateInfo.nextWaypoint(currentUnit.position)).equals(currentUnit.position))
                {
                  target = null;
                }
                break;
              case 3:
                for (int i = 0; i < units.length; i++)
                {
                  int dist;
                  if (units[i].unitType == currentUnit.stateInfo.value && units[i].health > 0 && (dist = currentUnit.position.distanceSquared(units[i].position)) < best)
                  {
                    best = dist;
                    bestIndex = i;
                  }
                }
                target = best < Integer.MAX_VALUE ? units[bestIndex].position : null;
                break;
              case 4:
                for (int i = 0; i < units.length; i++)
                {
                  if (units[i].unitType == currentUnit.stateInfo.value && units[i].health > 0 && units[i].health < best)
                  {
                    best = units[i].health;
                    bestIndex = i;
                  }
                }
                target = best < Integer.MAX_VALUE ? units[bestIndex].position : null;
                break;
              case 5:
                for (int i = 0; i < units.length; i++)
                {
                  if (units[i].id == currentUnit.stateInfo.delay && units[i].health > 0)
                  {
                    target = units[i].position;
                    break;
                  }
                }
                break;
            }
            if (target == null)
            {
              currentUnit.movesLeft = 0;
              continue;
            }
            // The target arguments only stop a flood whose limit is -1, so with 100 the whole
            // reachable area is filled.
            floodDistances(currentUnit.position.x, currentUnit.position.y, 100, target.x, target.y);
            // On success the loop runs again, and the now non-empty queue is checked below.
            if (computePath(currentUnit, target, 0))
            {
              continue;
            }
            currentUnit.movesLeft = 0;
            continue;
          }
          // A path step costs 2 in searchHints; with fewer points left the unit's turn ends.
          if (currentUnit.movesLeft < 2)
          {
            currentUnit.movesLeft = 0;
            continue;
          }
          // If any route cell has become solid the queue is dropped, and the next pass picks a
          // target and path again.
          if (!allTilesFree(currentUnit.commandQueues[0]))
          {
            currentUnit.commandQueues[0].removeAllElements();
            continue;
          }
          // A one-step plan: slot siegeCount is the path-step slot, flags 1 its length, and timer
          // 0 selects queue 0.
          currentUnit.grid[0][0] = (byte) currentUnit.siegeCount;
          currentUnit.planStep = 0;
          currentUnit.flags = 1;
          currentUnit.timer = 0;
        }
      }
      return done;
    }
  }

  /**
   * An empty vector counts as free.
   */
  private boolean allTilesFree(Vector vector)
  {
    Enumeration enumeration = vector.elements();
    while (enumeration.hasMoreElements())
    {
      if (isSolidAt((Point) enumeration.nextElement()))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * selectedUnit must be set. The first queue entry is the target, because computePath stores it
   * first; the route is rebuilt toward it with limit -1, so the flood stops once the target is
   * reached, and the queue is dropped if the target is unreachable.
   */
  public final void finishSelectedMove()
  {
    if (selectedUnit.commandQueues[0].size() > 0)
    {
      Point next = (Point) selectedUnit.commandQueues[0].firstElement();
      floodDistances(selectedUnit.position.x, selectedUnit.position.y, -1, next.x, next.y);
      if (!computePath(selectedUnit, next, 0))
      {
        selectedUnit.commandQueues[0].removeAllElements();
      }
    }
    clearMarks();
  }

  /**
   * Also restarts advanceRoute from the first unit.
   */
  public final void resetUnitProgress()
  {
    for (int i = 0; i < units.length; i++)
    {
      units[i].movesLeft = units[i].maxMoves;
    }
    nextUnitIndex = 0;
    currentUnit = null;
  }

  /**
   * moveCursor puts the cursor on pos in doubled coordinates, so tile (3, 4) gives (6, 8); the
   * origin is then derived from pos and the converted screen centre.
   */
  public final void centerView(Point pos, boolean moveCursor)
  {
    Point iso = new Point(pos.x * 2 - originX, pos.y * 2 - originY);
    Point center = new Point(GameRenderer.screenWidth / 2, GameRenderer.screenHeight / 2);
    GameRenderer.screenToIso(center, iso);
    if (moveCursor)
    {
      cursorX = pos.x << 1;
      cursorY = pos.y << 1;
    }
    originX = (pos.x << 1) - iso.x * 2;
    originY = (pos.y << 1) - iso.y * 2;
    needsRedraw = true;
  }

  /**
   * The same move refill as resetUnitProgress, without restarting advanceRoute.
   */
  public final void resetSpawnCounts()
  {
    for (int i = 0; i < units.length; i++)
    {
      units[i].movesLeft = units[i].maxMoves;
    }
  }

  /**
   * Field order must match readState: level, units with extra data, items, fog bitmap, spawn
   * flags, cursor and origin, paused, turnCounter, money.
   */
  public final void writeState(DataWriter writer)
  {
    try
    {
      writer.writeInt(currentLevel);
      int count = units.length;
      writer.writeShort(count);
      for (int i = 0; i < count; i++)
      {
        units[i].writeTo(writer);
        units[i].writeExtra(writer);
      }
      Cell.writeList(writer, items);
      // Fog bits are packed eight tiles per byte, row by row.
      int bytesPerRow = levelWidth / 8;
      // After the full bytes each row gets one byte for the remaining tiles: a width of 20 gives
      // two full bytes and a rest byte holding 4 tiles, and a width of 16 still writes a rest
      // byte, always 0.
      for (int y = 0; y < levelHeight; y++)
      {
        for (int block = 0; block < bytesPerRow; block++)
        {
          int bits = 0;
          for (int bit = 0; bit < 8; bit++)
          {
            bits |= (isFogged(tiles[block * 8 + bit][y]) ? 1 : 0) << bit;
          }
          writer.writeByte(bits);
        }
        int rest = 0;
        int restStart = bytesPerRow * 8;
        for (int bit = 0; bit < levelWidth - restStart; bit++)
        {
          rest |= (isFogged(tiles[restStart + bit][y]) ? 1 : 0) << bit;
        }
        writer.writeByte(rest);
      }
      // One flag per trigger, so a save only reads back into a level with the same trigger count.
      for (int i = 0; i < spawns.length; i++)
      {
        writer.writeBoolean(spawns[i].active);
      }
      writer.writeShort(cursorX);
      writer.writeShort(cursorY);
      writer.writeShort(originX);
      writer.writeShort(originY);
      writer.writeBoolean(paused);
      writer.writeInt(turnCounter);
      writer.writeInt(money);
      // The writer is flushed but not closed, and any exception is swallowed.
      writer.flush();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * The fog read here replaces the all-fogged state load leaves behind, because load skips
   * revealFog on restore.
   */
  public final void readState(DataReader reader)
  {
    try
    {
      // The same reader is passed as backup, so units and items come from the save, which leaves
      // the reader at the fog bitmap.
      load(openLevelStream(reader.readInt()), true, reader);
      int bytesPerRow = levelWidth / 8;
      Point pos = new Point();
      for (int y = 0; y < levelHeight; y++)
      {
        for (int block = 0; block < bytesPerRow; block++)
        {
          byte bits = reader.readByte();
          for (int bit = 0; bit < 8; bit++)
          {
            pos.set(block * 8 + bit, y);
            setFogged(pos, (bits & 1 << bit) > 0);
          }
        }
        byte rest = reader.readByte();
        int restStart = bytesPerRow * 8;
        for (int bit = 0; bit < levelWidth - restStart; bit++)
        {
          pos.set(restStart + bit, y);
          setFogged(pos, (rest & 1 << bit) > 0);
        }
      }
      for (int i = 0; i < spawns.length; i++)
      {
        spawns[i].active = reader.readBoolean();
      }
      cursorX = reader.readShort();
      cursorY = reader.readShort();
      originX = reader.readShort();
      originY = reader.readShort();
      paused = reader.readBoolean();
      turnCounter = reader.readInt();
      money = reader.readInt();
      // changed is set again and the save stream closed; an exception is swallowed and leaves the
      // fields read so far.
      changed = true;
      reader.close();
    }
    catch (Exception ex)
    {
    }
  }

  public final boolean triggerById(int id)
  {
    // -1 means no linked trigger.
    if (id != -1)
    {
      return triggerAction(id, true);
    }
    return false;
  }

  /**
   * Finds the trigger with effectId id; with duplicates the last one wins. A set extraX must pass
   * first. Types 1 to 6 fire the trigger named by extraY on success and ignore its result. Only
   * types 9 and 11 use fire, and triggerById always passes true.
   */
  public final boolean triggerAction(int id, boolean fire)
  {
    int index = -1;
    for (int i = 0; i < spawns.length; i++)
    {
      if (spawns[i].effectId == id)
      {
        index = i;
      }
    }
    if (index == -1)
    {
      return false;
    }
    if (spawns[index].extraX != -1 && !triggerById(spawns[index].extraX))
    {
      return false;
    }
    switch (spawns[index].effectType)
    {
      case 1:
      {
        Point pos = new Point();
        int count = 0;
        for (int dx = -1; dx < 2; dx++)
        {
          for (int dy = -1; dy < 2; dy++)
          {
            pos.x = spawns[index].position.x + dx;
            pos.y = spawns[index].position.y + dy;
            Unit unit;
            if (pos.inBounds(levelWidth, levelHeight) && (unit = aliveUnitAt(pos)) != null && unit.attacked)
            {
              count++;
            }
          }
        }
        // Passes when the number of alive units with attacked set in the 3 by 3 square equals the
        // size of selectedUnits; with an empty selection and nobody there, 0 equals 0 and it
        // passes.
        if (count == selectedUnits.size())
        {
          triggerById(spawns[index].extraY);
          return true;
        }
        return false;
      }
      case 2:
      case 6:
        // Not inverted, it passes as soon as a listed unit has health exactly 0. Inverted, it
        // fails if any listed unit has positive health and passes otherwise. Ids with no unit are
        // skipped.
        for (int i = 0; i < spawns[index].params.length; i++)
        {
          Unit unit;
          if ((unit = unitById(spawns[index].params[i])) != null)
          {
            if (spawns[index].invert)
            {
              if (unit.health > 0)
              {
                return false;
              }
            }
            else if (unit.health == 0)
            {
              triggerById(spawns[index].extraY);
              return true;
            }
          }
        }
        if (spawns[index].invert)
        {
          triggerById(spawns[index].extraY);
        }
        return spawns[index].invert;
      case 3:
        // Passes when an item with a listed id stands on the trigger's cell.
        for (int i = 0; i < items.size(); i++)
        {
          Cell item;
          if ((item = (Cell) items.elementAt(i)) != null)
          {
            for (int j = 0; j < spawns[index].params.length; j++)
            {
              if (item.id == spawns[index].params[j] && item.position.equals(spawns[index].position))
              {
                triggerById(spawns[index].extraY);
                return true;
              }
            }
          }
        }
        return false;
      case 4:
        // Passes when any unitType 0 unit holds a command whose id equals amount.
        for (int i = 0; i < units.length; i++)
        {
          if (units[i].unitType == 0)
          {
            for (int j = 0; j < units[i].commands.size(); j++)
            {
              if (((Cell) units[i].commands.elementAt(j)).id == spawns[index].amount)
              {
                triggerById(spawns[index].extraY);
                return true;
              }
            }
          }
        }
        return false;
      case 5:
      {
        // Fires once: it passes when an alive unit with a listed id stands on the trigger's cell,
        // and active then blocks it.
        if (spawns[index].active)
        {
          return false;
        }
        Unit unit;
        if ((unit = aliveUnitAt(spawns[index].position)) != null)
        {
          for (int i = 0; i < spawns[index].params.length; i++)
          {
            if (unit.id == spawns[index].params[i])
            {
              spawns[index].active = true;
              triggerById(spawns[index].extraY);
              return true;
            }
          }
        }
        return false;
      }
      case 7:
        // Records value as the pending action, asking for a redraw the first time; it passes once
        // turnCounter exceeds value, for example from 6 when value is 5.
        if (pendingAction == -1)
        {
          needsRedraw = true;
        }
        pendingAction = spawns[index].value;
        if (turnCounter > spawns[index].value)
        {
          return true;
        }
        return false;
      case 8:
      {
        // Counts unitType 2 units with health 0 or less, and passes at value or more.
        int count = 0;
        for (int i = 0; i < units.length; i++)
        {
          if (units[i].unitType == 2 && units[i].health <= 0)
          {
            count++;
          }
        }
        if (count >= spawns[index].value)
        {
          return true;
        }
        return false;
      }
      case 9:
        // Fires once when fire is set: extraByte 1 adds value to money, 2 adds it to each listed
        // unit's experience, and active is set whatever extraByte is.
        if (fire && !spawns[index].active)
        {
          if (spawns[index].extraByte == 1)
          {
            money += spawns[index].value;
          }
          else if (spawns[index].extraByte == 2)
          {
            for (int i = 0; i < spawns[index].params.length; i++)
            {
              Unit unit;
              if ((unit = unitById(spawns[index].params[i])) != null)
              {
                unit.experience += spawns[index].value;
              }
            }
          }
          spawns[index].active = true;
          return true;
        }
        return false;
      case 11:
        // Fires once when fire is set: for each listed id, the first item with that id is removed.
        if (fire && !spawns[index].active)
        {
          for (int i = 0; i < spawns[index].params.length; i++)
          {
            for (int j = 0; j < items.size(); j++)
            {
              Cell item = (Cell) items.elementAt(j);
              if (spawns[index].params[i] == item.id)
              {
                removeItem(item);
                break;
              }
            }
          }
          spawns[index].active = true;
          return true;
        }
        return false;
    }
    // Unknown types never pass.
    return false;
  }
}
