"""Developer tool: the part (issue) each first-commit file belongs to, for the grouped exclude list."""
import re
P = [
 ('issue 6, the start', r'^com/lanvobex/(app/|widget/app/|audioplayer/common/|audioplayer/(Application\.kt|MainActivity\.kt|StartupActivity\.java|ExpiredActivity\.java|RstrActivity\.java|FullVersionWelcomeActivity\.java|BaseActivity\.java|BaseDialogActivity\.java|BaseThemeableActivity\.java)$)'),
 ('issue 7, UI toolkit', r'^(com/lanvobex/widget/(?!musicfolders/)|com/lanvobex/audioplayer/(gui|list)/|android/|androidx/)'),
 ('issue 8, library data', r'^com/lanvobex/(audioplayer/(data|rest|scanner)/|milk/(data|scanner)/|audioplayer/(MediaScanClient|Sync)\.java$)'),
 ('issue 9, player', r'^com/lanvobex/(audioplayer/(player|processing|decoder|output|equalizer|plugin|plugins|jni|pampvm|re2|cast)/|equalizer/|dsp/|audioplayer/(TileService|VoiceSearchHelperActivity|PowerampAPIActivity|ServiceStartActivity|PluginBroadcastReceiver|StorageBroadcastReceiver)\.java$)'),
 ('issue 11, settings', r'^com/lanvobex/(audioplayer/preference/|preference/|audioplayer/SettingsActivity\.java$)'),
 ('issue 12, home-screen widgets', r'^com/lanvobex/(audioplayer/(appwidget|widgetpackcommon)|poweramp/widgetpackcommon)/'),
 ('issue 13, outside SDK fragments and files nothing calls', r'^(ru/|com/uservoice/|com/quatadex/|in/|com/lanvobex/utils/|com/lanvobex/audioplayer/(Edition|BuildConfig|TracerLibraryManifest)\.java$)'),
 ('issue 10, screens', r'^com/lanvobex/(audioplayer/[A-Za-z0-9_$]+\.(java|kt)$|audioplayer/(dialogs|widget)/|widget/musicfolders/|milk/)'),
 ('unnamed: each part brings in what its chain needs (issue 5 for the shared ones)', r'^unnamed/'),
]
def part(path):
    for name, rx in P:
        if re.search(rx, path): return name
    return 'other'
ORDER = [n for n, _ in P] + ['other']
def render(excl, indent='                    '):
    out = []
    groups = {}
    for e in excl: groups.setdefault(part(e), []).append(e)
    for g in ORDER:
        if g not in groups: continue
        out.append(f'\n{indent}<!-- {g} -->')
        out += [f'\n{indent}<exclude>{e}</exclude>' for e in sorted(groups[g])]
    return ''.join(out)
