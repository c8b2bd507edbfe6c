select 'plain' as SOURCE from dual
