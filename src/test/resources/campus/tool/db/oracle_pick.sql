select 'oracle' as SOURCE from dual
