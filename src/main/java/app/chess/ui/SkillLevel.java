/*
 * Seven plain levels, seven LEVEL_TIME levels and CUSTOM_LEVEL last: fifteen constants in all.
 */
package app.chess.ui;

enum SkillLevel{
    
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4,
    LEVEL_5,
    LEVEL_6,
    LEVEL_7,
    LEVEL_TIME_1,
    LEVEL_TIME_2,
    LEVEL_TIME_3,
    LEVEL_TIME_4,
    LEVEL_TIME_5,
    LEVEL_TIME_6,
    LEVEL_TIME_7,
    CUSTOM_LEVEL;
}
