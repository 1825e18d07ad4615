#!/bin/sh
# Stand-in for a class's editor program: sets Cycle_Count of the module named by --module_name in
# the file named by --system_file to $1, then exits with $2 (0 when it is not a digit).
cycles=$1; code=0
case $2 in [0-9]) code=$2;; esac
for arg; do
	case $arg in --module_name=*) module=${arg#*=};; --system_file=*) file=${arg#*=};; esac
done
awk -v m="MODULE $module" -v c="$cycles" '{ t = $0; sub(/^[ \t]+/, "", t) }
	t == m { found = 1 }
	found && t ~ /^Cycle_Count =/ { sub(/"[^"]*"/, "\"" c "\""); found = 0 }
	{ print }' "$file" > "$file.tmp" && mv "$file.tmp" "$file"
exit $code
